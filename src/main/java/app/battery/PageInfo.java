/*
 * Plain holder for one info page's title, description and url. The constructor sets all three
 * public fields, and they can be reassigned later.
 */
package app.battery;

/**
 * One info page: its title and description, and the url of the web page it opens.
 */
public class PageInfo {
    public String title;
    public String description;
    public String url;

    public PageInfo(String title, String description, String url) {
        this.title = title;
        this.description = description;
        this.url = url;
    }
}
