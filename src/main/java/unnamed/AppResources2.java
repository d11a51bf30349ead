/*
 * Gathers the app's generated R resource ids into static nested holder classes grouped by resource
 * kind (strings, menus, layouts, view ids, arrays), so other code can reach every id through one
 * class. Each field copies an int id from R and holds no text, view or resource value itself. The
 * holders keep no state beyond these ids and need no call order.
 */
package unnamed;

// Resources from app's scope
public final class AppResources2 {

    /**
     * Each value is an R.string id, not the text; turning it into a string needs a lookup through
     * a Context or Resources.
     */
    public static final class Strings {
        public static final int allowed_hex_chars = R.string.allowed_hex_chars;
        public static final int action_settings = R.string.action_settings;
        public static final int new_firmware_available = R.string.new_firmware_available;
        public static final int menu_refresh = R.string.menu_refresh;
        public static final int menu_disconnect = R.string.menu_disconnect;
        public static final int app_name = R.string.app_name;
        public static final int app_devices_title = R.string.app_devices_title;
        public static final int your_watch_is_updating = R.string.your_watch_is_updating;
        public static final int button_text_color = R.string.button_text_color;
        public static final int hello_world = R.string.hello_world;

    }

    /**
     * Holds an R.menu id, the kind of id passed to a MenuInflater when building a menu.
     */
    public static final class Menus {
        public static final int main = R.menu.main;
    }

    /**
     * These R.layout ids name whole layouts; a view id from Ids is found by findViewById only
     * inside a hierarchy inflated from a layout that declares it, and otherwise the lookup returns
     * null.
     */
    public static final class Layouts {
        public static final int activity_scan = R.layout.activity_scan;
        public static final int progress = R.layout.progress;
        public static final int device_file_list = R.layout.device_file_list;
        public static final int device_main = R.layout.device_main;
        public static final int device_info_item = R.layout.device_info_item;
        public static final int device_parameter_settings = R.layout.device_parameter_settings;
        public static final int device_container = R.layout.device_container;
    }

    /**
     * Every field is an R.id int; the blank-line groups are only visual, since all entries live in
     * one flat class and each needs a distinct name.
     */
    public static final class Ids {
        public static final int progress_bar = R.id.progress_bar;
        public static final int progress_text = R.id.progress_text;
        public static final int progress_tv = R.id.progress_tv;
        public static final int file_list = R.id.file_list;
        public static final int sendToDeviceButton = R.id.sendToDeviceButton;
        public static final int buttonClose = R.id.buttonClose;
        public static final int imageBank = R.id.imageBank;
        public static final int patchBaseAddress = R.id.patchBaseAddress;
        public static final int updateButton = R.id.updateButton;
        public static final int patchButton = R.id.patchButton;
        public static final int imageBankContainer = R.id.imageBankContainer;
        public static final int patchBaseAddressContainer = R.id.patchBaseAddressContainer;
        public static final int itemName = R.id.itemName;
        public static final int itemValue = R.id.itemValue;
        public static final int mainItemsList = R.id.mainItemsList;
        public static final int deviceLayoutContainer = R.id.deviceLayoutContainer;
        public static final int device_list = R.id.device_list;

        public static final int I2CDeviceAddress = R.id.I2CDeviceAddress;
        public static final int blockSize = R.id.blockSize;
        public static final int blockSizeContainer = R.id.blockSizeContainer;
        public static final int mosiGpioSpinner = R.id.mosiGpioSpinner;
        public static final int sckGpioSpinner = R.id.sckGpioSpinner;
        public static final int csGpioSpinner = R.id.csGpioSpinner;
        public static final int misoGpioSpinner = R.id.misoGpioSpinner;
        public static final int memoryTypeRetentionRam = R.id.memoryTypeRetentionRam;
        public static final int memoryTypeSystemRam = R.id.memoryTypeSystemRam;
        public static final int memoryTypeSPI = R.id.memoryTypeSPI;
        public static final int memoryTypeI2C = R.id.memoryTypeI2C;

        public static final int logWindow = R.id.logWindow;
        public static final int logScroll = R.id.logScroll;

        public static final int sclGpioSpinner = R.id.sclGpioSpinner;
        public static final int sdaGpioSpinner = R.id.sdaGpioSpinner;
        public static final int pI2cContainer = R.id.pI2cContainer;
        public static final int pSpiContainer = R.id.pSpiContainer;
    }

    /**
     * R.array ids for array resources; the values are read from the resources at lookup time, so
     * editing an array in XML needs no change here.
     */
    public static final class Arrays2 {
        public static final int app_device_titles = R.array.app_device_titles;
        public static final int image_bank_addresses = R.array.image_bank_addresses;
        public static final int gpio_values = R.array.gpio_values;
    }

}
