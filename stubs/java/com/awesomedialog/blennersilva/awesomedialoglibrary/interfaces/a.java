// Stand-in for AwesomeDialog, which no registry serves: the closure a dialog button runs, written
// from this program's calls.
package com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces;

public interface a {
    void a();
}
