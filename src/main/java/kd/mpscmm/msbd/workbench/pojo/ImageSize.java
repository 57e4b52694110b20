/*
 * Plain bean of an image's current display width and height plus the upper and lower limits for
 * zooming. It is stored as JSON in the page cache, hence the no-argument constructor and setters.
 */
package kd.mpscmm.msbd.workbench.pojo;

/**
 * 图片的显示大小及缩放上下限，以JSON存放在页面缓存中
 */
public class ImageSize {

    /**
     * An object built with the empty constructor has every size at 0 until it is set.
     */
    private int width;

    private int height;

    private int maxWidth;

    private int maxHeight;

    private int minWidth;

    private int minHeight;

    public ImageSize() {
    }

    /**
     * Arguments go in the order width, height, max width, max height, min width, min height.
     * Nothing here keeps width or height between their limits.
     */
    public ImageSize(int width, int height, int maxWidth, int maxHeight, int minWidth, int minHeight) {
        this.width = width;
        this.height = height;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }
}
