/*
 * Application subclass that keeps the client values given to its setters as plain fields of the
 * one application object. They live only as long as the process and are not saved, so a new
 * process starts with nulls, false and 0 until the values are set again.
 */
package com.synerio.recargadobleacuba;

import android.app.Application;

/**
 * Holds what client_init.php tells about the client: name, mobile, whether a like is required, SMS
 * balance and the country that balance is sent to.
 */
public class RecargaDobleApp extends Application {

    private String mMyName;
    private String mMyMobile;
    private boolean mLikeRequired;
    private int mMySMS;
    private String mSendBalanceCountry;

    public void setMyName(String myName) {
        mMyName = myName;
    }

    public void setMyMobile(String myMobile) {
        mMyMobile = myMobile;
    }

    public void setLikeRequired(boolean likeRequired) {
        mLikeRequired = likeRequired;
    }

    public void setMySMS(int mySMS) {
        mMySMS = mySMS;
    }

    public void setSendBalanceCountry(String sendBalanceCountry) {
        mSendBalanceCountry = sendBalanceCountry;
    }
}
