/*
 * Sends receipt (ESC) and label (TSC) print jobs to a printer through the gprinter port classes.
 * Receipt commands collect in `esc`, and label commands collect in a label buffer that `getTsc`
 * creates on first use. Nothing reaches the printer until `cut`, `openDrawer` or `sendTsc` writes
 * a buffer to `mPort`. `connect` must have opened a port first, and it reports the result later on
 * the main thread. `isOpenPort` and `mPort` hold the connection state that the write methods and
 * `isConnect` read.
 */
package com.norvelor.printer.flutter_printer.delegate

import android.content.Context
import android.graphics.BitmapFactory
import android.hardware.usb.UsbManager
import android.util.Base64

import com.gprinter.bean.PrinterDevices
import com.gprinter.command.EscCommand
import com.gprinter.command.LabelCommand
import com.gprinter.command.LabelCommand.FONTMUL
import com.gprinter.io.BluetoothPort
import com.gprinter.io.PortManager
import com.gprinter.io.UsbPort
import com.gprinter.utils.CallbackListener
import com.gprinter.utils.Command
import com.gprinter.utils.ConnMethod
import com.norvelor.printer.flutter_printer.Logger
import com.norvelor.printer.flutter_printer.PaperSize.*
import com.norvelor.printer.flutter_printer.PrinterBarCodeStyle
import com.norvelor.printer.flutter_printer.PrinterCallBack
import com.norvelor.printer.flutter_printer.PrinterConnectType
import com.norvelor.printer.flutter_printer.PrinterTextStyle

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.posprinter.utils.BitmapProcess
import net.posprinter.utils.BitmapToByteData
import net.posprinter.utils.DataForSendToPrinterPos58
import net.posprinter.utils.DataForSendToPrinterPos80

class GPrinterDelegate(private val connectType: PrinterConnectType) : PrinterDelegate() {
  /**
   * Null means no label page has been started; the next `getTsc` call builds a fresh one with its
   * page setup.
   */
  private var _tsc: LabelCommand? = null

  // Lazily builds the label command with the page setup for the current paper size
  private fun getTsc(withHome: Boolean = false): LabelCommand {
      // Page setup is written only when the buffer is created, so `withHome` has no effect on an
      // existing buffer; `tscAddHome` clears the buffer first for that reason.
      if (_tsc == null) {
        _tsc = LabelCommand()
        _tsc!!.addUserCommand("\r\n")
        // A null paper size and any size not listed here, such as `PRINTER_58_MM`, get the 80 x 60
        // page.
        when (parameter?.paperSize) {
          PRINTER_80X60_MM -> {
            _tsc!!.addSize(80, 60)
          }
          PRINTER_50X30_MM -> {
            _tsc!!.addSize(50, 30)
          }
          PRINTER_40X30_MM -> {
            _tsc!!.addSize(40, 30)
          }
          else -> {
            _tsc!!.addSize(80, 60)
          }
        }
        if (withHome) {
          Logger.logD("GP addHome")
          _tsc!!.addHome()
        }
        _tsc!!.addGap(2)
        _tsc!!.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL)
        _tsc!!.addReference(0x10, 0x10)
        _tsc!!.addDensity(LabelCommand.DENSITY.DNESITY4)
        // The clear command comes last, after the page setup and before any text that
        // `printTextTsc` appends.
        _tsc!!.addCls()
      }
      return _tsc!!
    }

  /**
   * Set from `openPort`'s result in `connect`, and cleared by a successful `disconnect`, by
   * `destroy` and by a failed write in `cut`.
   */
  private var isOpenPort: Boolean = false
  private var mPort: PortManager? = null
  /**
   * Holds receipt commands until `cut` or `openDrawer` sends them; `reset` and a successful `cut`
   * replace it with an empty command.
   */
  private var esc = EscCommand()

  private fun connectPort(context: Context, address: String?, callBack: PrinterCallBack) {
    // Port opening runs on the IO dispatcher. Every callback is posted back to Main, so connect
    // returns before the outcome is known. What the coroutine throws ends in the handler, not
    // in the app.
    GlobalScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, e -> Logger.logW("$e") }) {
      val devices: PrinterDevices
      when (connectType) {
        PrinterConnectType.USB -> {
          transformationAddress(context, address, true)
          val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
          // If no attached device has the key returned by `getDeviceAddress`, the map lookup
          // yields null.
          val device = usbManager.deviceList[getDeviceAddress()]
          // Only a `printerType` of exactly 0 selects TSC; any other value, null included, selects
          // ESC.
          val command = if (parameter?.printerType == 0) Command.TSC else Command.ESC
          devices = PrinterDevices.Build().setContext(context)
            .setConnMethod(ConnMethod.USB)
            .setUsbDevice(device)
            .setCommand(command)
            .setCallbackListener(object : CallbackListener {
              override fun onConnecting() {
                Logger.logD("onConnecting")
              }

              override fun onCheckCommand() {
                Logger.logD("onCheckCommand")
              }


              override fun onSuccess(devices: PrinterDevices?) {
                Logger.logD("onSuccess: " + devices?.usbDevice?.deviceName)
              }

              override fun onReceive(data: ByteArray?) {
                Logger.logD("onReceive")
              }

              override fun onFailure() {
                Logger.logD("onFailure")
              }

              override fun onDisconnect() {
                Logger.logD("onDisconnect")
              }
            })
            .build()
          // Closes any earlier port before replacing it, so switching printers does not leave the
          // old connection open.
          mPort?.closePort()
          mPort = UsbPort(devices)
          isOpenPort = mPort!!.openPort()
        }
        PrinterConnectType.NET -> {
          transformationAddress(context, address, false)
        }
        PrinterConnectType.BLUETOOTH -> {
          transformationAddress(context, address, false)
          val command = if (parameter?.printerType == 0) Command.TSC else Command.ESC
          devices = PrinterDevices.Build().setContext(context)
            .setConnMethod(ConnMethod.BLUETOOTH)
            .setMacAddress(address)
            .setCommand(command)
            .build()
          mPort?.closePort()
          mPort = BluetoothPort(devices)
          isOpenPort = mPort!!.openPort()
        }
        else -> {
          GlobalScope.launch(Dispatchers.Main) {
            callBack.onFail()
          }
          // The failure callback is posted first because this throw only reaches the coroutine's
          // exception handler, which logs it.
          throw RuntimeException("type 参数错误")
        }
      }
      if (isOpenPort) {
        Logger.logW("GP onSuccess")
        GlobalScope.launch(Dispatchers.Main) {
          callBack.onSuccess()
        }
      } else {
        Logger.logW("GP onFail")
        GlobalScope.launch(Dispatchers.Main) {
          callBack.onFail()
        }
      }
    }
  }

  override fun connect(context: Context, address: String?, callBack: PrinterCallBack) {
    Logger.logD("connect gp")
    // This catch sees only errors raised while launching the coroutine; failures inside it go to
    // the handler in `connectPort`.
    try {
      connectPort(context, address, callBack)
    } catch (e: Exception) {
      Logger.logW("$e")
      callBack.onFail()
    }
  }

  override fun disconnect(context: Context, callBack: PrinterCallBack) {
    // With no port, the safe call yields null, which is not true, so the caller gets `onFail`.
    if (mPort?.closePort() == true) {
      isOpenPort = false
      callBack.onSuccess()
    } else {
      callBack.onFail()
    }
  }

  override fun isConnect(): Boolean {
    return isOpenPort
  }

  override fun printText(text: String,style: PrinterTextStyle) {
    if (style.fontBold) {
      esc.addTurnDoubleStrikeOnOrOff(EscCommand.ENABLE.ON)
    } else {
      esc.addTurnDoubleStrikeOnOrOff(EscCommand.ENABLE.OFF)
    }
    // Integer division by 12 sets the zoom. For example, 24 gives 2, 30 gives 2, and 11 gives 0,
    // which is raised to 1. Results above 8 (a font size of 108 or more) match no branch and keep
    // the 1x zoom.
    val fontSizeMul = style.fontSize / 12
    val doubleSize = if (fontSizeMul <= 0) 1 else fontSizeMul
    var widthZoom: EscCommand.WIDTH_ZOOM = EscCommand.WIDTH_ZOOM.MUL_1
    var heightZoom: EscCommand.HEIGHT_ZOOM = EscCommand.HEIGHT_ZOOM.MUL_1
    when (doubleSize) {
      1 -> {
        widthZoom = EscCommand.WIDTH_ZOOM.MUL_1
        heightZoom = EscCommand.HEIGHT_ZOOM.MUL_1
      }
      2 -> {
        widthZoom = EscCommand.WIDTH_ZOOM.MUL_2
        heightZoom = EscCommand.HEIGHT_ZOOM.MUL_2
      }
      3 -> {
        widthZoom = EscCommand.WIDTH_ZOOM.MUL_3
        heightZoom = EscCommand.HEIGHT_ZOOM.MUL_3
      }
      4 -> {
        widthZoom = EscCommand.WIDTH_ZOOM.MUL_4
        heightZoom = EscCommand.HEIGHT_ZOOM.MUL_4
      }
      5 -> {
        widthZoom = EscCommand.WIDTH_ZOOM.MUL_5
        heightZoom = EscCommand.HEIGHT_ZOOM.MUL_5
      }
      6 -> {
        widthZoom = EscCommand.WIDTH_ZOOM.MUL_6
        heightZoom = EscCommand.HEIGHT_ZOOM.MUL_6
      }
      7 -> {
        widthZoom = EscCommand.WIDTH_ZOOM.MUL_7
        heightZoom = EscCommand.HEIGHT_ZOOM.MUL_7
      }
      8 -> {
        widthZoom = EscCommand.WIDTH_ZOOM.MUL_8
        heightZoom = EscCommand.HEIGHT_ZOOM.MUL_8
      }
    }
    esc.addSetCharcterSize(widthZoom, heightZoom)
    // The offset is narrowed to a Short before it is written as the absolute print position.
    esc.addSetAbsolutePrintPosition(style.textOffset.toShort())
    esc.addText(text)
  }

  override fun printBarCode(data: String, style: PrinterBarCodeStyle) {
    // GS k m is 65 plus the symbology, numbered as on the built-in printer.
    esc.addUserCommand(DataForSendToPrinterPos80.printBarcode(
      65 + style.symbology, style.height, style.width, style.textPosition, data))
  }

  override fun printTextTsc(x: Double, y: Double, xMultiplication: Int, yMultiplication: Int, content: String) {
    // Multipliers outside 1 to 10 fall back to 1x, and the same holds for `fontY` below.
    val fontX  = when(xMultiplication){
      1 -> FONTMUL.MUL_1
      2 -> FONTMUL.MUL_2
      3 -> FONTMUL.MUL_3
      4 -> FONTMUL.MUL_4
      5 -> FONTMUL.MUL_5
      6 -> FONTMUL.MUL_6
      7 -> FONTMUL.MUL_7
      8 -> FONTMUL.MUL_8
      9 -> FONTMUL.MUL_9
      10 -> FONTMUL.MUL_10
      else -> FONTMUL.MUL_1
    }

    val fontY  = when(yMultiplication){
      1 -> FONTMUL.MUL_1
      2 -> FONTMUL.MUL_2
      3 -> FONTMUL.MUL_3
      4 -> FONTMUL.MUL_4
      5 -> FONTMUL.MUL_5
      6 -> FONTMUL.MUL_6
      7 -> FONTMUL.MUL_7
      8 -> FONTMUL.MUL_8
      9 -> FONTMUL.MUL_9
      10 -> FONTMUL.MUL_10
      else -> FONTMUL.MUL_1
    }
    // Coordinates are truncated toward zero, so 10.9 becomes 10; this call never adds the home
    // command.
    getTsc().addText(x.toInt(), y.toInt(), LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, LabelCommand.ROTATION.ROTATION_0,
                    fontX, fontY, content)

  }

  override fun printQRCode(data: String) {
    // Module size 4 and error level 3, as on the built-in printer.
    esc.addUserCommand(DataForSendToPrinterPos80.printQRcode(4, 3, data))
  }

  override fun printColumnsStringPos(colsTextArr: List<String>,
                                     colsWidthArr: List<Int>,
                                     contentWidths: List<Int>?,
                                     colsAlign: List<Int>) {
    // The base class lays the columns out as one text line; `contentWidths` is not used here.
    esc.addText(columnsLine(colsTextArr, colsWidthArr, colsAlign))
  }

  override fun printImage(image: String) {
    val byteArray = Base64.decode(image, Base64.DEFAULT)
    val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)

    // The decoded image is cut into slices, and each slice becomes its own raster command,
    // centered using the width of the whole image.
    val sourceBitmaps = BitmapProcess.cutBitmap(bitmap.height, bitmap)
    for (i in sourceBitmaps.indices) {
      // 58 mm paper uses the 58 mm raster encoder; every other size, null included, uses the 80 mm
      // one.
      val data: ByteArray = if (parameter?.paperSize == PRINTER_58_MM) {
        DataForSendToPrinterPos58.printRasterBmp(
          0, sourceBitmaps[i], BitmapToByteData.BmpType.Dithering,
          BitmapToByteData.AlignType.Center, bitmap.width)
      } else {
        DataForSendToPrinterPos80.printRasterBmp(
          0, sourceBitmaps[i], BitmapToByteData.BmpType.Dithering,
          BitmapToByteData.AlignType.Center, bitmap.width)
      }
      esc.addUserCommand(data)
    }
  }

  override fun printLine(line: Int) {
    // The line count is narrowed to a byte, so values outside -128 to 127 wrap; for example, 300
    // becomes 44.
    esc.addPrintAndFeedLines(line.toByte())
  }

  override fun setAlignment(alignment: Int) {
    // As with images, only 58 mm paper uses the 58 mm alignment command.
    val data = when (parameter?.paperSize) {
      PRINTER_58_MM -> {
        DataForSendToPrinterPos58.selectAlignment(alignment)
      }
      else -> {
        DataForSendToPrinterPos80.selectAlignment(alignment)
      }
    }
    esc.addUserCommand(data)
  }

  override fun reset() {
    // Discards any unsent receipt and label content. A new ESC buffer starts with the initialize
    // command unless `printerType` is 0.
    esc=EscCommand()
    _tsc = null
    if(parameter?.printerType!= 0){
      esc.addInitializePrinter()//初始化指令
    }
  }

  override fun cut(result: MethodChannel.Result?) {
    if (mPort == null) {
      result?.success(false)
      return
    }
    try {
      // The cut is appended and the whole accumulated buffer is written in one call. The buffer is
      // emptied only after the write succeeds; on an exception it is kept and the connection flag
      // is cleared.
      esc.addCutPaper()
      mPort!!.writeDataImmediately(esc.command)
      esc = EscCommand()
      result?.success(true)
    } catch (e: Exception) {
      e.printStackTrace()
      isOpenPort = false
      result?.success(false)
    }
  }

  /**
   * This method closes the port without answering `result`.
   */
  override fun destroy(context: Context, result: MethodChannel.Result?) {
    isOpenPort = false
    mPort?.closePort()
  }

  override fun openDrawer(result: MethodChannel.Result?) {
    // The drawer pulse and initialize command are appended after any content already buffered, so
    // that content is sent with them. `esc` is not emptied afterward, so these commands stay in
    // the buffer for the next `cut`.
    esc.addGeneratePlus(LabelCommand.FOOT.F5, 255.toByte(), 255.toByte())

    esc.addInitializePrinter()//初始化指令
    //发送打印数据
    if (mPort == null) {
      result?.success(false)
      return
    }
    try {
      mPort!!.writeDataImmediately(esc.command)
      result?.success(true)
    } catch (e: Exception) {
      result?.success(false)
      e.printStackTrace()
    }
  }

  override fun getPaperSizeWidth(): Int {
    // A null paper size and any size not listed fall back to 557.
    return when (parameter?.paperSize) {
      PRINTER_40X30_MM -> {
        270
      }
      PRINTER_50X30_MM -> {
        370
      }
      PRINTER_58_MM -> {
        380
      }
      PRINTER_80X60_MM -> {
        610
      }
      else -> {
        557
      }
    }
  }

  override fun sendTsc(result: MethodChannel.Result?) {
    if (mPort == null) {
      result?.success(false)
      return
    }
    try {
      // Each call appends another print command to the same label buffer. The buffer is not
      // cleared after sending, so a later call sends the earlier content again unless `reset` or
      // `tscAddHome` runs first.
      getTsc().addPrint(1, 1)
      mPort!!.writeDataImmediately(getTsc().command)
      result?.success(true)
    } catch (e: Exception) {
      e.printStackTrace()
      result?.success(false)
    }
  }

  /**
   * Drops the current label content so that the rebuilt page setup includes the home command.
   */
  override fun tscAddHome() {
    _tsc = null
    getTsc(true)
  }

}
