/*
 * Holds one contact's fields as plain strings: type, code, area code, phone number and detail. The
 * constructor sets all five together, and each can then be read or replaced through its getter and
 * setter. Nothing is checked, so any field may be null.
 */
package com.bradavo.yaapmoney.comm;

public class CoInfo {
	protected String myContactType;

        public String getContactType() {
            return myContactType;
        }

        public void setContactType(String aContactType) {
            this.myContactType = aContactType;
        }
	protected String myContactCode;

        public String getContactCode() {
            return myContactCode;
        }

        public void setContactCode(String aContactCode) {
            this.myContactCode = aContactCode;
        }
	protected String myAreaCode;

        public String getAreaCode() {
            return myAreaCode;
        }

        public void setAreaCode(String aAreaCode) {
            this.myAreaCode = aAreaCode;
        }
	protected String myPhoneNumber;

        public String getPhoneNumber() {
            return myPhoneNumber;
        }

        public void setPhoneNumber(String aPhoneNumber) {
            this.myPhoneNumber = aPhoneNumber;
        }
	protected String myContactDetail;

        public String getContactDetail() {
            return myContactDetail;
        }

        public void setContactDetail(String aContactDetail) {
            this.myContactDetail = aContactDetail;
        }

        /**
         * Arguments are stored in the order shown; because all five are strings, passing the area
         * code and phone number in swapped order would not be caught.
         */
        public CoInfo(String aContactType, String aContactCode, String aAreaCode, String aPhoneNumber, String aContactDetail) {
            myContactType = aContactType;
            myContactCode = aContactCode;
            myAreaCode = aAreaCode;
            myPhoneNumber = aPhoneNumber;
            myContactDetail = aContactDetail;
        }

}
