/*
 * Drives OwnerPrinterModule through ExpoHost on Robolectric's Bluetooth shadows. It checks the
 * permission answer, the paired printer list, the raster bytes a print sends and the jobs it
 * refuses. ready grants the nearby devices permission and sets the adapter state. print wraps
 * printReceipt with defaults of port 0, 384 dots, one line and no cut, and waits for the promise
 * to settle.
 */
package expo.modules.ownerprinter

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothManager
import expo.modules.kotlin.ExpoHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class OwnerPrinterModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val adapter = shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter)
  /**
   * Created with no activity; the printer calls here need only the application.
   */
  private val module = ExpoHost(app, null).create(OwnerPrinterModule())
  private val addr = "00:11:22:AA:BB:CC"

  private fun ready(on: Boolean = true) {
    shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
    adapter.setEnabled(on)
  }

  private fun print(
    kind: String, to: String, port: Int = 0, width: Int = 384, lines: List<String> = listOf("A"), cut: Boolean = false
  ) = module.call("printReceipt", kind, to, port, width, lines, cut).await()

  private fun granted() = (module.call("requestPermissionsAsync").value as Map<*, *>)["granted"]

  @Test fun answersPermission() {
    assertEquals(false, granted())
    shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
    assertEquals(true, granted())
  }

  @Test fun listsPairedPrinters() {
    ready()
    val paired = listOf(addr to "Counter", "00:11:22:AA:BB:CD" to "Kitchen")
    // Two bonded devices come back as address and name maps, in the same order as they were given.
    adapter.setBondedDevices(paired.map { (a, n) -> ShadowBluetoothDevice.newInstance(a).also { shadowOf(it).setName(n) } }.toSet())
    assertEquals(paired.map { mapOf("address" to it.first, "name" to it.second) }, module.call("pairedPrinters").value)
  }

  @Test fun pairedNeedsPermissionAndBluetooth() {
    adapter.setEnabled(true)
    // With Bluetooth on but no permission, the permission message is returned. Once permission is
    // granted with Bluetooth off, the Bluetooth message is returned instead.
    assertEquals("Allow nearby devices permission first.", module.call("pairedPrinters").message)
    ready(false)
    assertEquals("Turn on Bluetooth and pair your printer in phone settings.", module.call("pairedPrinters").message)
  }

  @Test fun printsBandsFeedAndCut() {
    ready()
    // Nine lines, the second of them blank.
    val lines = List(9) { if (it == 1) "" else "Tea x$it   40.00" }
    // One band is 32 rows of 48 bytes, that is 384 dots at 8 dots a byte.
    val band = 48 * 32
    for (cut in listOf(true, false)) {
      ShadowBluetoothDevice.reset() // a fresh socket for each print, as a real device gives
      val socket = ShadowBluetoothDevice.newInstance(addr).createRfcommSocketToServiceRecord(UUID.randomUUID())
      // readBytes returns only at end of stream, so the sink is read on its own thread while the
      // print writes; closing the socket's output after the print ends the read.
      val read = FutureTask { shadowOf(socket).outputStreamSink.readBytes() }.also { Thread(it).start() }
      assertEquals(true, print("bluetooth", addr, lines = lines, cut = cut).value)
      socket.outputStream.close()
      val out = read.get(10, SECONDS)
      fun at(i: Int, vararg b: Int) = assertArrayEquals(ByteArray(b.size) { b[it].toByte() }, out.copyOfRange(i, i + b.size))
      fun dots(from: Int) = out.copyOfRange(from, from + band).count { it != 0.toByte() }
      at(0, 0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0, 0, 1)
      // The first image block is 2 + 8 starting bytes followed by eight bands, which is why the
      // second block starts at 10 + 8 * band.
      val second = 10 + 8 * band
      // The second block carries the one band left over, for the ninth line.
      at(second, 0x1D, 0x76, 0x30, 0, 48, 0, 32, 0)
      // The tail is three bytes, and three more when cutting.
      val end = if (cut) intArrayOf(0x1B, 0x64, 4, 0x1D, 0x56, 0) else intArrayOf(0x1B, 0x64, 4)
      at(second + 8 + band, *end)
      // Nothing follows the tail.
      assertEquals(second + 8 + band + end.size, out.size)
      assertTrue(dots(10) > 0 && dots(10 + 2 * band) > 0 && dots(second + 8) > 0)
      assertEquals(0, dots(10 + band))
    }
  }

  @Test fun slowLinkGetsWholeReceipt() {
    ready()
    ShadowBluetoothDevice.reset()
    val socket = ShadowBluetoothDevice.newInstance(addr).createRfcommSocketToServiceRecord(UUID.randomUUID())
    val got = ByteArrayOutputStream()
    // A link that takes 16 s for each band, 32 s for two, and fails once its socket is closed, as a real one does.
    shadowOf(socket).setOutputStream(object : PipedOutputStream() {
      override fun write(b: ByteArray, off: Int, len: Int) {
        if (len > 100) Thread.sleep(16_000)
        if (!socket.isConnected) throw IOException("Socket closed")
        got.write(b, off, len)
      }
    })
    // await(60) allows for the 32 s of slow writes; a print that closed its socket before the
    // writes ended would fail them instead.
    val printed = module.call("printReceipt", "bluetooth", addr, 0, 384, List(16) { "Tea x$it   40.00" }, false).await(60)
    assertEquals(printed.message, true, printed.value)
    // 2 starting bytes, then two blocks of an 8-byte header and 256 rows of 48 bytes for the 16
    // lines, then a 3-byte tail with no cut.
    assertEquals(2 + 2 * (8 + 48 * 256) + 3, got.size())
  }

  @Test fun rejectsUnsafeJobs() {
    ready()
    val big = "Receipt is too large."
    val paired = "Choose a paired printer."
    val local = "Enter the printer's local IPv4 address and port."
    // Every refusal rejects with PRINT_UNCONFIRMED and a message ending in the reason. The cases
    // are a paper width of 500, no lines, a 161-character line, a lower-case or five-part address,
    // and network targets that are not usable.
    listOf(
      print("bluetooth", addr, width = 500) to "Choose 58mm or 80mm paper.",
      print("bluetooth", addr, lines = listOf()) to big,
      print("bluetooth", addr, lines = listOf("x".repeat(161))) to big,
      print("bluetooth", "00:11:22:aa:bb:cc") to paired,
      print("bluetooth", "00:11:22:AA:BB") to paired,
      // A documentation address (no host is there), and a port no socket can take.
      print("wifi", "203.0.113.7", 9100) to local,
      print("wifi", "127.0.0.1", 9100) to local,
      print("wifi", "192.168.1.50", 65536) to local
    ).forEach { (p, why) ->
      assertEquals(why, "PRINT_UNCONFIRMED", p.code)
      assertTrue(p.message, p.message!!.endsWith(why))
    }
  }
}
