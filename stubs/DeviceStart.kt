// STAND-IN for the Android device: Robolectric hosts the app here. The README's start command
// runs one of these methods, which registers the keystore stand-in, starts the workstation
// stand-in (printing its pairing link), launches the activity as the launcher would and writes a
// screenshot of its first screen under target/.
package com.galmenex.faisuite.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import com.galmenex.faisuite.MainActivity
import com.galmenex.faisuite.VisualEvidenceActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class DeviceStart {
    @Test
    fun mainActivity() = start(MainActivity::class.java, "main-activity")

    @Test
    fun visualEvidenceActivity() = start(VisualEvidenceActivity::class.java, "visual-evidence-activity")

    private fun start(activity: Class<out Activity>, name: String) {
        AndroidKeyStoreStandIn.install()
        WorkstationStandIn().use { workstation ->
            println("Workstation stand-in on https://${WorkstationStandIn.HOST}, pairing link: ${workstation.pairingLink()}")
            ActivityScenario.launch(activity).use { scenario ->
                shadowOf(Looper.getMainLooper()).idle()
                scenario.onActivity { shown ->
                    val view = shown.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val file = File("target/$name.png")
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screenshot: ${file.absolutePath}")
                }
            }
        }
    }
}
