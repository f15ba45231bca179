/*
 * Serves as the application object for the process. A static initializer loads the native library
 * when the class is first initialized, before any of its native getters can run. onCreate stores
 * this instance for getInstance, and attachBaseContext installs MultiDex once the base context is
 * attached.
 */
package id.go.norsaren.sambara.app;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class App extends Application {
    static {
        // Loads the native library named native-lib. If it cannot be found, an
        // UnsatisfiedLinkError is thrown while the class initializes.
        System.loadLibrary("native-lib");
    }

    /**
     * Each of these getters is declared native, so its String result comes from the library loaded
     * above.
     */
    public native String getXTKNKEYNM();
    public native String getXTKNKEYVL();
    public native String getXLISTURL();
    public native String getXDAFTAR();
    public native String getXINQUIRY();
    public native String getXINQUIRYFull();
    public native String getXGENKODESMSUPDATEKTPHP();
    public native String getXINPUTVERIFKBM();
    public native String getXPROSESVERIFSMSKBM();
    public native String getXINPUTUSERVERIFKBM();
    public native String getXINPUTPROTEKSIKBM();
    public native String getXPROSESPROTEKSISMSKBM();
    public native String getXINPUTUSERPROTEKSIKBM();
    public native String getXINPUTUPDATEKTPHP();
    public native String getXVERIFIKASIUPDATEKTPHP();
    public native String getXSLIDER();
    public native String getXMENU();
    public native String getXSYARAYKETENTUAN();
    public native String getXFAQ();
    public native String getXDataByQRCode();
    public native String getXLISTBANK();
    public native String getXINPUTPENGIRIMANSKKP();
    public native String getXCEKBAYAR();
    public native String getXTARIFEKSPEDISI();
    public native String getXDOWNLOADPANDUAN();
    public native String getXUP();
    public native String getXDOWNLOADBUKTIBAYAR();
    public native String getXLOKASI();
    public native String getXLAYANAN();
    public native String getXPENGADUAN();
    public native String getXSMSFORMAT();
    public native String getXSTATUSKEPEMILIKANKB();


    /**
     * Null until onCreate runs, and then set to the single Application object.
     */
    private static App instance;

    /**
     * Returns null if it is called before onCreate has stored the instance.
     */
    public static synchronized App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so the base context is set before MultiDex.install
        // receives this Application.
        MultiDex.install(this);
    }
}
