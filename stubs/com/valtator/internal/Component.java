// Stand-in for the Nimbus SDK's Component: a part that installs itself into the SDK.
package com.valtator.internal;

public interface Component {
    void install();
}
