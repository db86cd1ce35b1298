/*
 * Lets a component report whether it consumed a back button press.
 */
package com.melvarex.lemondedumulticoque;

public interface BackButtonDelegate {
    boolean onBackButtonPressedEventHandled();
}
