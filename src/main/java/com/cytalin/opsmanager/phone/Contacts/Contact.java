package com.cytalin.opsmanager.phone.Contacts;

/**
 * A saved phone contact. clientStatus is "Lead" unless set.
 */
public class Contact {
    private String name;
    private String profession;
    private String company;
    private String phoneNumber;
    private String email;
    private int imageRes;
    private String notes;
    private String clientStatus = "Lead";

    public Contact(String name, String profession, String company, String phoneNumber, String email,
                   int imageRes, String notes) {
        this.name = name;
        this.profession = profession;
        this.company = company;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.imageRes = imageRes;
        this.notes = notes;
    }

    public String getName() {
        return name;
    }

    public String getProfession() {
        return profession;
    }

    public String getCompany() {
        return company;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getClientStatus() {
        return clientStatus;
    }

    public void setClientStatus(String clientStatus) {
        this.clientStatus = clientStatus;
    }
}
