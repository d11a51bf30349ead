/*
 * Host callbacks that give fragments the panic message and receive their button taps.
 */
package lanvivel.commons.panicflow;

import lanvivel.commons.smsmodule.PanicMessage;

public interface DoNotPanicFragmentListener {

    public PanicMessage getPanicMessage();

    public void onTellMeWhatClicked();

    public void onShowMeClicked();
}
