// The phone's shared storage, which Robolectric leaves without volumes (so externalMediaDirs is
// empty): one volume per test JVM, in the temp folder. Registered for every test in
// robolectric.properties (shadows=).
package stubs.host

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(className = "android.os.Environment\$UserEnvironment", isInAndroidSdk = false)
class PhoneStorage {
    @Implementation
    protected fun getExternalDirs(): Array<File> = arrayOf(volume)

    companion object {
        val volume: File = File(System.getProperty("java.io.tmpdir"), "noisereducer-phone-" + ProcessHandle.current().pid()).apply { mkdirs() }
    }
}
