// Stand-in for AwesomeDialog, which no registry serves: the closure a dialog button runs, as its callers name it.
package com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces;

public interface a {
    void a();
}
