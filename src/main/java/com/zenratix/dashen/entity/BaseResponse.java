/*
 * Holds one response as plain mutable state: a success flag, a payload of type D, a numeric code,
 * a message with optional detail and a network-error flag, each read and written through its own
 * accessor without validation.
 */
package com.zenratix.dashen.entity;

public final class BaseResponse<D> {
    private boolean succ;
    /**
     * Null until setData is called, and on a new instance succ is false and code is 0.
     */
    private D data;
    private int code;
    private String msg;
    private String msg_detail;
    /**
     * Set independently of succ; no setter updates the other flag.
     */
    private boolean is_network_error;

    public final boolean getSucc() {
        return succ;
    }

    public final void setSucc(boolean succ) {
        this.succ = succ;
    }

    public final D getData() {
        return data;
    }

    public final void setData(D data) {
        this.data = data;
    }

    public final int getCode() {
        return code;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final String getMsg() {
        return msg;
    }

    public final void setMsg(String msg) {
        this.msg = msg;
    }

    public final String getMsg_detail() {
        return msg_detail;
    }

    public final void setMsg_detail(String msg_detail) {
        this.msg_detail = msg_detail;
    }

    public final boolean is_network_error() {
        return is_network_error;
    }

    public final void set_network_error(boolean is_network_error) {
        this.is_network_error = is_network_error;
    }
}
