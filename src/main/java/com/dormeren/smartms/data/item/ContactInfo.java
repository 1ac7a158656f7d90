package com.dormeren.smartms.data.item;

/**
 * Work details of a phone contact: e-mail, company, job title and web site.
 */
public class ContactInfo {

    private String mMail;
    private String mCompanyName;
    private String mJobTitle;
    private String mWebSite;

    public String getMail() {
        return mMail;
    }

    public void setMail(String mail) {
        mMail = mail;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String companyName) {
        mCompanyName = companyName;
    }

    public String getJobTitle() {
        return mJobTitle;
    }

    public void setJobTitle(String jobTitle) {
        mJobTitle = jobTitle;
    }

    public String getWebSite() {
        return mWebSite;
    }

    public void setWebSite(String webSite) {
        mWebSite = webSite;
    }
}
