/*
 * Lists bonded Bluetooth devices and prints text receipts to ESC/POS printers over Bluetooth
 * RFCOMM or TCP, as an Expo module. Each print job runs on one worker thread. A scheduled executor
 * closes the socket if connecting or writing stalls for 30 seconds. Lines are drawn into bitmaps
 * band by band and sent as raster images between an init command and a feed, with an optional cut.
 * The shared connection field lets OnDestroy abort a job that is still in flight.
 */
package expo.modules.ownerprinter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build

import androidx.core.content.ContextCompat

import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class OwnerPrinterModule : Module() {
  /**
   * Holds the socket of the current print so OnDestroy can close it from another thread; volatile
   * makes the worker's writes visible there.
   */
  @Volatile private var connection: Closeable? = null
  /**
   * A single worker thread runs print jobs strictly in order, so two receipts never open
   * connections at the same time.
   */
  private val jobs = Executors.newSingleThreadExecutor()
  private val deadlines = Executors.newSingleThreadScheduledExecutor()

  private fun adapter(): BluetoothAdapter? {
    val manager = appContext.reactContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return manager?.adapter
  }

  /**
   * Below Android 12 there is no runtime Bluetooth permission, so this returns true; otherwise it
   * needs a live React context and a granted BLUETOOTH_CONNECT, and a missing context gives false.
   */
  private fun permitted(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      appContext.reactContext?.let {
        ContextCompat.checkSelfPermission(it, Manifest.permission.BLUETOOTH_CONNECT) ==
          PackageManager.PERMISSION_GRANTED
      } == true

  /**
   * Errors from closing are dropped so cleanup paths and deadline tasks never throw.
   */
  private fun close(target: Closeable?) {
    try { target?.close() } catch (_: Exception) {}
  }

  override fun definition() = ModuleDefinition {
    Name("OwnerPrinter")

    // Closing the shared connection first makes a blocked connect or write fail; shutdownNow then
    // interrupts the worker and drops pending deadlines.
    OnDestroy {
      close(connection)
      jobs.shutdownNow()
      deadlines.shutdownNow()
    }

    AsyncFunction("requestPermissionsAsync") { promise: Promise ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        promise.resolve(mapOf("granted" to true))
        return@AsyncFunction
      }
      Permissions.askForPermissionsWithPermissionsManager(
        appContext.permissions,
        promise,
        Manifest.permission.BLUETOOTH_CONNECT
      )
    }

    AsyncFunction("pairedPrinters") {
      if (!permitted()) throw IllegalStateException("Allow nearby devices permission first.")
      val adapter = adapter() ?: throw IllegalStateException("This phone has no Bluetooth adapter.")
      if (!adapter.isEnabled) throw IllegalStateException("Turn on Bluetooth and pair your printer in phone settings.")
      // Returns every bonded device, not only printers; a null set gives an empty list, and a
      // device without a name gets a fallback label.
      adapter.bondedDevices.orEmpty().map {
        mapOf("address" to it.address, "name" to (it.name ?: "Paired printer"))
      }
    }

    AsyncFunction("printReceipt") { kind: String, address: String, port: Int, width: Int, lines: List<String>, cut: Boolean, promise: Promise ->
      jobs.execute {
        // Guarantees the promise settles once, whichever path reaches it first.
        val settled = AtomicBoolean(false)
        var attempt: Closeable? = null
        var deadline: ScheduledFuture<*>? = null
        try {
          // Only these two dot widths pass; 384 gives 48 bytes per raster row and 576 gives 72.
          if (width != 384 && width != 576) throw IllegalArgumentException("Choose 58mm or 80mm paper.")
          // Caps a job at 1600 lines of up to 160 characters, so at most 200 bands are rendered.
          if (lines.isEmpty() || lines.size > 1600 || lines.any { it.length > 160 }) {
            throw IllegalArgumentException("Receipt is too large.")
          }
          // Closing the socket after the deadline aborts a connection or write that hangs;
          // it is set again before each band, so a long receipt on a slow link still finishes.
          val output = if (kind == "bluetooth") {
            if (!permitted()) throw IllegalStateException("Allow nearby devices permission first.")
            // Requires six colon-separated pairs of uppercase hex digits; a lowercase address
            // fails here.
            if (!Regex("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$").matches(address)) {
              throw IllegalArgumentException("Choose a paired printer.")
            }
            val adapter = adapter() ?: throw IllegalStateException("Bluetooth is unavailable.")
            if (!adapter.isEnabled) throw IllegalStateException("Turn on Bluetooth.")
            val socket = adapter.getRemoteDevice(address)
              .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
            attempt = socket
            connection = socket
            deadline = deadlines.schedule(Runnable { close(socket) }, 30, TimeUnit.SECONDS)
            socket.connect()
            socket.outputStream
          } else if (kind == "wifi" && privateAddress(address) && port in 1..65535) {
            val socket = Socket()
            attempt = socket
            connection = socket
            deadline = deadlines.schedule(Runnable { close(socket) }, 30, TimeUnit.SECONDS)
            // The 8000 ms connect timeout fires before the 30 s deadline, so the deadline mainly
            // guards the later writes.
            socket.connect(InetSocketAddress(address, port), 8000)
            socket.getOutputStream()
          } else {
            throw IllegalArgumentException("Enter the printer's local IPv4 address and port.")
          }

          // ESC @ resets the printer before any image data arrives.
          output.write(byteArrayOf(0x1B, 0x40))
          raster(lines, width) {
            // Replacing the deadline before each band gives every band its own 30 s; cancel(false)
            // does not stop a close that is already running.
            deadline?.cancel(false)
            deadline = deadlines.schedule(Runnable { close(attempt) }, 30, TimeUnit.SECONDS)
            output.write(it)
          }
          // ESC d 4 feeds four lines, then GS V 0 cuts only when asked.
          output.write(byteArrayOf(0x1B, 0x64, 4))
          if (cut) output.write(byteArrayOf(0x1D, 0x56, 0))
          output.flush()
          if (settled.compareAndSet(false, true)) promise.resolve(true)
        } catch (exception: Exception) {
          // Any failure, even after bytes were written, rejects as unconfirmed because part of the
          // receipt may already be on paper.
          if (settled.compareAndSet(false, true)) {
            promise.reject(
              "PRINT_UNCONFIRMED",
              "Printer delivery is unconfirmed. Check the paper before trying again. " +
                (exception.message ?: "Connection failed."),
              exception
            )
          }
        } finally {
          deadline?.cancel(false)
          close(attempt)
          // Clears the shared field only if it still points at this job's socket, so a later job's
          // connection is never lost.
          if (connection === attempt) connection = null
        }
      }
    }
  }

  private fun privateAddress(value: String): Boolean {
    // A null from toIntOrNull returns false from the whole function, so a part such as "a" or an
    // empty part rejects the address.
    val parts = value.split('.').map { it.toIntOrNull() ?: return false }
    if (parts.size != 4 || parts.any { it !in 0..255 }) return false
    return parts[0] == 10 || (parts[0] == 172 && parts[1] in 16..31) ||
      (parts[0] == 192 && parts[1] == 168) || (parts[0] == 169 && parts[1] == 254)
  }

  // Renders the lines in bands of up to 8 and sends each band as a GS v 0 raster image.
  private fun raster(lines: List<String>, width: Int, write: (ByteArray) -> Unit) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
      textSize = 20f
      typeface = Typeface.MONOSPACE
    }
    for (start in lines.indices step 8) {
      // With 10 lines, bands start at 0 and 8 and hold 8 and 2 lines, making them 256 and 64 dots
      // tall.
      val count = minOf(8, lines.size - start)
      val height = count * 32
      val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      try {
        Canvas(bitmap).apply {
          drawColor(Color.WHITE)
          for (index in 0 until count) {
            // Each line gets a 32-dot row, with its text baseline 24 dots below the top of that
            // row.
            drawText(lines[start + index], 0f, 24f + index * 32f, paint)
          }
        }
        val bytes = ByteArrayOutputStream()
        // The header is GS v 0 with mode 0, then the width in bytes and the height as low and high
        // bytes; a 256-dot band gives 0 and 1.
        bytes.write(
          byteArrayOf(
            0x1D, 0x76, 0x30, 0,
            (width / 8).toByte(), 0,
            (height and 0xff).toByte(), (height shr 8).toByte()
          )
        )
        for (y in 0 until height) {
          for (byteOffset in 0 until width step 8) {
            var value = 0
            for (bit in 0 until 8) {
              // An RGB sum below 480 means an average channel under 160, so gray anti-aliased
              // edges lighter than that stay blank.
              val pixel = bitmap.getPixel(byteOffset + bit, y)
              // Dark pixels become printed dots.
              if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 480) {
                // Bits are packed most significant first, so the leftmost pixel of each group of
                // eight sets 0x80.
                value = value or (128 shr bit)
              }
            }
            bytes.write(value)
          }
        }
        write(bytes.toByteArray())
      } finally {
        // Recycling in finally frees each band's bitmap even when the write throws.
        bitmap.recycle()
      }
    }
  }
}
