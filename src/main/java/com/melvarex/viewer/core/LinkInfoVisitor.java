/*
 * One method for each of the two kinds of link.
 */
package com.melvarex.viewer.core;

public interface LinkInfoVisitor {
    void visitExternal(LinkInfoExternal linkInfo);

    void visitInternal(LinkInfoInternal linkInfo);
}
