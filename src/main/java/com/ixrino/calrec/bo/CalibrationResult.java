/*
 * Collects a calibration outcome: three failure flags for orientation, power and speed, plus the
 * measured power and speed percentages. It renders them as localized text through Android string
 * resources. Callers raise the flags that failed and set the percentages, then read isSuccess or
 * the text getters. Flags can only be raised, never cleared.
 */
package com.ixrino.calrec.bo;

import android.content.Context;

import com.ixrino.calrec.R;

public class CalibrationResult {

    /**
     * Boxed, so an unset flag is null; the is-getters read null as false.
     */
    private Boolean badOrientation;
    private Boolean lowPower;
    private Boolean lowSpeed;
    private float powerPercent;
    private float speedPercent;

    public CalibrationResult() {
    }

    public boolean isBadOrientation() {
        return badOrientation == null? false : badOrientation;
    }

    public void setBadOrientation() {
        this.badOrientation = true;
    }

    public boolean isLowPower() {
        return lowPower == null? false : lowPower;
    }

    public void setLowPower() {
        this.lowPower = true;
    }

    public boolean isLowSpeed() {
        return lowSpeed == null? false : lowSpeed;
    }

    public void setLowSpeed() {
        this.lowSpeed = true;
    }

    /**
     * Math.round gives the nearest whole number, so 42.6 becomes "43"; an unset percentage stays 0
     * and shows "0".
     */
    public String getSpeedPercent() {
        return "" + Math.round(speedPercent);
    }

    public void setSpeedPercent(float speedPercent) {
        this.speedPercent = speedPercent;
    }

    public String getPowerPercent() {
        return "" + Math.round(powerPercent);
    }

    public void setPowerPercent(float powerPercent) {
        this.powerPercent = powerPercent;
    }

    public boolean isSuccess() {
        return !isLowPower() && !isBadOrientation() && !isLowSpeed();
    }

    /**
     * A newline goes only between parts that are present, and two newlines always end the text.
     * Low speed at 42.6 with bad orientation yields the speed label, " 43%", a newline, the
     * orientation label, then "\n\n". A success yields just "\n\n".
     */
    public String getSpeedAndPowerText(Context ctx) {
        return (isLowSpeed()? ctx.getString(R.string.text_calib_speed) + " "+ getSpeedPercent()+"%" : "")
                + (isLowPower()? (isLowSpeed()?"\n":"") + ctx.getString(R.string.text_calib_power) + " "+ getPowerPercent()+"%" : "")
                + (isBadOrientation()? (isLowSpeed() || isLowPower()? "\n":"") + ctx.getString(R.string.text_calib_orientation) : "")
                + "\n\n";
    }

    /**
     * Unlike getSpeedAndPowerText, no space separates the label from the number.
     */
    public String getSpeedText(Context ctx) {
        return (isLowSpeed()? ctx.getString(R.string.text_calib_speed) + getSpeedPercent()+"%" : "");
    }

    public String getPowerText(Context ctx) {
        return isLowPower()? ctx.getString(R.string.text_calib_power) + getPowerPercent()+"%" : "";
    }

    @Override
    public String toString() {
        // Prints the raw float percentages, not the rounded strings.
        return "Result: " + (isSuccess()?  "SUCCESS" : "FAILED") + (isSuccess()? "" : ", " +
                (isLowPower()? " low power! %  " + powerPercent : "") +
                        (isLowSpeed()? " low speed! %  " + speedPercent : "") +
                        (isBadOrientation()? " bad orientation! " : ""));
    }
}
