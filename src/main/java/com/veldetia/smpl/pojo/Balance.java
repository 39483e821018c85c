package com.veldetia.smpl.pojo;

/**
 * Response of the balance and top up endpoints; time_stamp is passed through unparsed, as in
 * SyncInfo.
 */
public class Balance {
    private float balance;
    private String time_stamp;


    public float getBalance() {
        return balance;
    }


    public void setBalance(float balance) {
        this.balance = balance;
    }


    public void setTimestamp(String time_stamp) {
        this.time_stamp = time_stamp;
    }
}
