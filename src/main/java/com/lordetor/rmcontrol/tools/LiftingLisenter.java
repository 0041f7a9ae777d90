/*
 * Callback contract receiving a height string, an integer start-to-end range and a unit string.
 */
package com.lordetor.rmcontrol.tools;

public interface LiftingLisenter {
    public void setHeight(String height);
    public void setRange(int start,int end);

    public void setUnit(String unit);
}
