/*
 * Shares one static registration flag, initially false, across every instance through instance
 * getter and setter.
 */
package com.landalix.wsdevreg.quickfix;

public class GlobalRegisterState {

    private static boolean canRegister = false;

    public boolean getCanRegister()
    {

        return canRegister;
    }

    public void setCanRegister(boolean value)
    {

        GlobalRegisterState.canRegister = value;
    }
}
