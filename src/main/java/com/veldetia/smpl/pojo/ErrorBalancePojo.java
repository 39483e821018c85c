package com.veldetia.smpl.pojo;

/**
 * Error body of err_not_balance, which carries the current balance as well.
 */
public class ErrorBalancePojo extends ErrorPojo {
    private float balance;


    public float getBalance() {
        return balance;
    }
}
