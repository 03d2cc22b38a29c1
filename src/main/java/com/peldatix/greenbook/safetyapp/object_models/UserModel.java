/*
 * Holds one user record; only the id and the two name parts are exposed, so callers can show a
 * name and use the id.
 */
package com.peldatix.greenbook.safetyapp.object_models;

/**
 * A user offered as an inspector when an admin creates a company.
 */
public class UserModel {
    private int id;
    private String f_name;
    private String l_name;
    private String phone;
    private String email;
    private int role;

    /**
     * Takes all six fields in declaration order, with no checks.
     */
    public UserModel(int id, String f_name, String l_name, String phone, String email, int role) {
        this.id = id;
        this.f_name = f_name;
        this.l_name = l_name;
        this.phone = phone;
        this.email = email;
        this.role = role;
    }

    public int getId() {
        return id;
    }

    public String getF_name() {
        return f_name;
    }

    public String getL_name() {
        return l_name;
    }
}
