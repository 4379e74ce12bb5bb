// The phone's shared storage, which Robolectric leaves without volumes (so externalMediaDirs is
// empty): the phone's primary volume, /storage/emulated/0, the path the app's code names
// (StoragePaths.getStorageRoot, AudioActivity's MediaStore query). Registered for every test in
// robolectric.properties (shadows=). Creating it needs write access to /storage (root, as in CI).
package stubs.host

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(className = "android.os.Environment\$UserEnvironment", isInAndroidSdk = false)
class PhoneStorage {
    /**
     * Always returns one fixed volume, whatever is mounted, unlike Android, which lists the
     * volumes StorageManager reports for the user.
     */
    @Implementation
    protected fun getExternalDirs(): Array<File> = arrayOf(volume)

    companion object {
        val volume: File = File("/storage/emulated/0").apply { mkdirs() }
    }
}
