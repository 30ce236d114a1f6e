package com.alverex;

import com.alverex.entity.UserInfo;

/** The logged-in user: the caller sets it after login; null before. */
public class User {
    private static User instance;
    private UserInfo userInfo;

    public static synchronized User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
