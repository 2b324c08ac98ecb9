package vn.tb.th.call.db;

import java.io.Serializable;

/**
 * One entry of the black list, white list, history or picker. Serializable, so a list of them
 * travels in an Intent extra.
 */
public class ContactItem implements Serializable {
    /**
     * Stays 0 when built by the name-and-phone constructor.
     */
    private int id;
    private String name;
    private String phone;
    /**
     * date and time are set only by the five-argument constructor and are null otherwise.
     */
    private String date;
    private String time;

    public ContactItem(int id, String name, String phone) {
        this.id = id;
        this.name = name;
        this.phone = phone;
    }

    public ContactItem(int id, String name, String phone, String date, String time) {
        this(id, name, phone);
        this.date = date;
        this.time = time;
    }

    public ContactItem(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The only setter; id, phone, date and time are fixed once built.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
