/*
 * Holds a user's id, login name, real name and age. Age is an int that starts at 0, and the string
 * fields start as null.
 */
package com.alverex.entity;

public class UserInfo {
    private String uid;
    private String userName;
    private String realName;
    private int age;

    /**
     * The getter and setter spell UID in capitals while the field is lower case, so code looking
     * for getUid will not find it.
     */
    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }
}
