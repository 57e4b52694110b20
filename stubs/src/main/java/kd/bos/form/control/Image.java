// Stand-in for the host platform: an image; keeps its url and size.
package kd.bos.form.control;

public class Image extends Control {
    private String url;
    private String width;
    private String height;

    public void setUrl(String url) { this.url = url; }
    public String getUrl() { return url; }
    public String getWidth() { return width; }
    public void setWidth(String width) { this.width = width; }
    public String getHeight() { return height; }
    public void setHeight(String height) { this.height = height; }
}
