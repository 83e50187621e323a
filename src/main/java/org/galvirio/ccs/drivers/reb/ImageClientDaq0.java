/*
 * Binds the ImageClient.Impl interface to native methods in the RebDaq0 library, loading that
 * library and running its static initSys when an instance is built. Image clients are then
 * created, waited on, read, reset and deleted in native code.
 */
package org.galvirio.ccs.drivers.reb;

public class ImageClientDaq0 implements ImageClient.Impl {
    
    boolean first = true;
    long client;
    long subscriber;
    
    ImageClientDaq0() {
        if ( first ) {
            // The library must be loaded before initSys runs, because a JNI native method links
            // only once its library is loaded.
            System.loadLibrary("RebDaq0");
            initSys();
            first = false;
        }
    }
 
    private static native void initSys();

    @Override
    public native void newImageClient(int cobId, String hostname);

    @Override
    public native void deleteImageClient();

    @Override
    public native Image waitForImage(Image image);

    @Override
    public native boolean getImage(Image image);

    @Override
    public native void reset();

    @Override
    public native void deleteImageMetadataRef(Image image);       
    
}
