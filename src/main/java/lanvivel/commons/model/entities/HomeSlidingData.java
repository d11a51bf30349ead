/*
 * A mutable, Serializable group of four strings: an image URL, a description, a type and a title.
 * The title, description and type are read and written through getters and setters.
 */
package lanvivel.commons.model.entities;

import java.io.Serializable;

public class HomeSlidingData implements Serializable{
    String imageUrl;
    String desc;
    /**
     * This capitalised field is the one that getType and setType read and write.
     */
    String Type;
    String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    /**
     * Calls Object's toString, so the result is the class name and an identity hash, with no field
     * values.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
