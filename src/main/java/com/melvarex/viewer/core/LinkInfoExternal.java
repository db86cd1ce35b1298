/*
 * Link whose target is a URL string, dispatched to visitExternal.
 */
package com.melvarex.viewer.core;

public class LinkInfoExternal extends LinkInfo {
    public final String url;

    public LinkInfoExternal(float l, float t, float r, float b, String url) {
        super(l, t, r, b);
        this.url = url;
    }

    public void acceptVisitor(LinkInfoVisitor visitor) {
        visitor.visitExternal(this);
    }
}
