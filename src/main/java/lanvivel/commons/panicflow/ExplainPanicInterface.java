/*
 * Host callbacks for explanation pages: message lookup and the Done tap.
 */
package lanvivel.commons.panicflow;

import lanvivel.commons.smsmodule.PanicMessage;

public interface ExplainPanicInterface {

    PanicMessage getPanicMessage();
    void onDoneClicked();
}
