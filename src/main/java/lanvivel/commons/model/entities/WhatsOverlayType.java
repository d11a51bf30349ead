/*
 * Lists four overlay kinds. The comment after each constant gives its ordinal().
 */
package lanvivel.commons.model.entities;

public enum WhatsOverlayType {
    ONBOARDING, //0
    SAFETY_CONTACTS, //1
    GUARDIAN, //2
    FITNESS_BUDDIES //3
}
