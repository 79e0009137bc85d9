/** The app decodes, rotates and scales real pictures, so the tests run with real graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package edu.zendera.ble4tag;

import org.robolectric.annotation.GraphicsMode;
