package com.ali.user.mobile.register.param;

import java.io.Serializable;

/** What the register page starts with. */
public class RegistParam implements Serializable {
    public String registAccount;
}
