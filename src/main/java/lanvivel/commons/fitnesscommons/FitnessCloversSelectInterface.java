/*
 * Callback through which a chosen contact item is handed to a listener.
 */
package lanvivel.commons.fitnesscommons;

import unnamed.ContactItem;

public interface FitnessCloversSelectInterface {
    void onCloverSelected(ContactItem contactItem);
}
