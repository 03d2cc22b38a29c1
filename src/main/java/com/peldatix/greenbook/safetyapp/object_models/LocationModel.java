/*
 * Plain holder for one location record. It stores ids for the location, its user and its company,
 * a title and address, a contact's name, phone and email, an int status and a creation date
 * string. It does no parsing or validation: values go in through the ten-argument constructor or
 * the setters and come back unchanged through the getters.
 */
package com.peldatix.greenbook.safetyapp.object_models;

public class LocationModel {
    private int id;
    private int user_id;
    private int company_id;
    private String loc_title;
    private String loc_address;
    private String contact_name;
    private String contact_phone;
    private String contact_email;
    /**
     * status is stored as given, and no range of values is checked here.
     */
    private int status;
    private String date_created;

    /**
     * Arguments are positional and several neighbours share a type: the three leading ints, and
     * the five Strings from loc_title to contact_email. A call that swaps two of them still
     * compiles and stores values in the wrong fields.
     */
    public LocationModel(int id, int user_id, int company_id, String loc_title, String loc_address, String contact_name, String contact_phone, String contact_email, int status, String date_created) {
        this.id = id;
        this.user_id = user_id;
        this.company_id = company_id;
        this.loc_title = loc_title;
        this.loc_address = loc_address;
        this.contact_name = contact_name;
        this.contact_phone = contact_phone;
        this.contact_email = contact_email;
        this.status = status;
        this.date_created = date_created;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setCompany_id(int company_id) {
        this.company_id = company_id;
    }

    public void setLoc_title(String loc_title) {
        this.loc_title = loc_title;
    }

    public void setLoc_address(String loc_address) {
        this.loc_address = loc_address;
    }

    public void setContact_name(String contact_name) {
        this.contact_name = contact_name;
    }

    public void setContact_phone(String contact_phone) {
        this.contact_phone = contact_phone;
    }

    public void setContact_email(String contact_email) {
        this.contact_email = contact_email;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public int getId() {
        return id;
    }

    public int getUser_id() {
        return user_id;
    }

    public int getCompany_id() {
        return company_id;
    }

    public String getLoc_title() {
        return loc_title;
    }

    public String getLoc_address() {
        return loc_address;
    }

    public String getContact_name() {
        return contact_name;
    }

    public String getContact_phone() {
        return contact_phone;
    }

    public String getContact_email() {
        return contact_email;
    }

    public int getStatus() {
        return status;
    }

    public String getDate_created() {
        return date_created;
    }
}
