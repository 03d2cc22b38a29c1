/*
 * Holds one company record built by the caller from parsed data; only the id, name and locations
 * are read back through getters.
 */
package com.peldatix.greenbook.safetyapp.object_models;

import java.util.List;

/**
 * A company with its inspectors (comma-separated user ids), contact and its locations, as
 * DataManager.getDataCompanys reads them.
 */
public class CompanyModel {
    private int id;
    private int user_id;
    private String company_name;
    private String inspectors;
    private String contact_name;
    private String contact_phone;
    private String contact_email;
    private int status;
    private String date_created;
    /**
     * Stored as the caller's list object, not copied, so later changes to that list show here.
     */
    private List<LocationModel> locationList;

    /**
     * Takes every field in declaration order; status and date_created are kept but have no getter
     * here.
     */
    public CompanyModel(int id, int user_id, String company_name, String inspectors, String contact_name, String contact_phone, String contact_email, int status, String date_created, List<LocationModel> locationList) {
        this.id = id;
        this.user_id = user_id;
        this.company_name = company_name;
        this.inspectors = inspectors;
        this.contact_name = contact_name;
        this.contact_phone = contact_phone;
        this.contact_email = contact_email;
        this.status = status;
        this.date_created = date_created;
        this.locationList = locationList;
    }

    public int getId() {
        return id;
    }

    public String getCompany_name() {
        return company_name;
    }

    public List<LocationModel> getLocationList() {
        return locationList;
    }
}
