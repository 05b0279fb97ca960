/*
 * Holds one event from the events endpoint. Gson fills the snake_case fields, and every value,
 * including the start and end dates and ask_for_gctc, stays a raw string, so any parsing is left
 * to the caller. Unlike most response classes here, it is not Serializable.
 */
package hu.ixsazo.backstagemobile.retrofit;

public class Event {
    private String name;
    private String code;
    private String description;
    private String tagline;
    private String brand;
    private String start_date;
    private String end_date;
    private String vat_message;
    private String ask_for_gctc;
    private String program_link;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getTagline() {
        return tagline;
    }

    public String getBrand() {
        return brand;
    }

    public String getStartDate() {
        return start_date;
    }

    public String getEndDate() {
        return end_date;
    }

    public String getVatMessage() { return vat_message; }

    public String getAskForGctc() { return ask_for_gctc; }

    public String getProgramLink() { return program_link; }
}
