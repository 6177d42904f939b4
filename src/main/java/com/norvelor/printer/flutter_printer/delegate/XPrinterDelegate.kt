/*
 * Drives an Android receipt or label printer through a bound PrinterConnectionsService, using
 * ESC/POS commands for 58 mm and 80 mm paper and TSC commands for labels. The first connect binds
 * the service, and the port is only opened once onServiceConnected hands back the PrinterBinder;
 * later calls open the port directly. Print methods do not talk to the device: they append command
 * byte arrays to a shared buffer. cut, openDrawer, sendTsc and tscAddHome send the whole buffer
 * through writeDataByYouself and clear it only when the write succeeds. reset should run before a
 * job, because it clears the buffer and queues the printer initialisation.
 */
package com.norvelor.printer.flutter_printer.delegate

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.os.IBinder
import android.util.Base64

import com.norvelor.printer.flutter_printer.Logger
import com.norvelor.printer.flutter_printer.PaperSize
import com.norvelor.printer.flutter_printer.PrinterBarCodeStyle
import com.norvelor.printer.flutter_printer.PrinterCallBack
import com.norvelor.printer.flutter_printer.PrinterConnectType
import com.norvelor.printer.flutter_printer.PrinterTextStyle

import io.flutter.plugin.common.MethodChannel

import net.posprinter.posprinterface.PrinterBinder
import net.posprinter.posprinterface.TaskCallback
import net.posprinter.service.PrinterConnectionsService
import net.posprinter.utils.BitmapProcess
import net.posprinter.utils.BitmapToByteData
import net.posprinter.utils.DataForSendToPrinterPos58
import net.posprinter.utils.DataForSendToPrinterPos80
import net.posprinter.utils.DataForSendToPrinterTSC
import net.posprinter.utils.StringUtils

/// 芯烨打印机
class XPrinterDelegate(private val connectType: PrinterConnectType) : PrinterDelegate() {
    /**
     * Set to true only when a port opens in connectPort; set back to false by a successful
     * disconnect, by losing the service, or by destroy.
     */
    private var _isConnected = false

    /**
     * Because the anonymous object is held in a private val, its own setUp member stays callable.
     * connect uses it to leave a one-shot callback that runs once the binding completes.
     */
    private val _serviceConnection = object : ServiceConnection {
        private var callback: ConnectionCallback? = null

        fun setUp(callback: ConnectionCallback?) {
            this.callback = callback
        }

        /// 服务已连接
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Logger.logD("XPrinterDelegate onServiceConnected")

            // A binder of any other type leaves _printerService null; the callback below still
            // fires.
            _printerService = service as? PrinterBinder
            callback?.onSuccess()
            // The callback is cleared after it runs once. If the system reconnects the service
            // later, the port is not reopened by itself.
            callback = null
        }

        /// 服务已经断开
        override fun onServiceDisconnected(name: ComponentName?) {
            Logger.logD("XPrinterDelegate onServiceDisconnected")

            // Clearing the binder makes the next connect bind the service again instead of calling
            // a dead binder.
            _printerService = null
            _isConnected = false
        }
    }

    /// 编码处理
    private var _processData = mutableListOf<ByteArray>()

    /// 服务
    private var _printerService: PrinterBinder? = null

    /**
     * Reports back through callBack, but only after the port attempt finishes, which is never at
     * the time this method returns.
     */
    override fun connect(context: Context, address: String?, callBack: PrinterCallBack) {
        try {
            if (_printerService == null) {
                Logger.logD("XPrinterDelegate _printerService new")

                // 链接打印机
                val serviceIntent = Intent(
                    context,
                    PrinterConnectionsService::class.java
                )

                _serviceConnection.setUp(object : ConnectionCallback {
                    override fun onSuccess() {
                        Logger.logD("XPrinterDelegate setUp _printerService: $_printerService")
                        // Failures in this deferred path are only logged, because the outer try
                        // has already returned by the time the service connects.
                        runCatching { connectPort(context, address, callBack) }.onFailure { Logger.logW(it.toString()) }
                    }
                })

                // BIND_AUTO_CREATE starts the service if it is not running. The binder arrives
                // asynchronously in onServiceConnected, which then calls connectPort.
                context.bindService(
                    serviceIntent,
                    _serviceConnection,
                    Context.BIND_AUTO_CREATE
                )
            } else {
                Logger.logD("XPrinterDelegate _printerService: $_printerService")
                connectPort(context, address, callBack)
            }
        } catch (err: Exception) {
            // Catches exceptions thrown synchronously on the already-bound path, including the
            // RuntimeException connectPort throws for an unsupported connect type.
            callBack.onFail()
            Logger.logW(err.toString())
        }
    }

    override fun disconnect(context: Context, callBack: PrinterCallBack) {
        Logger.logD("XPrinterDelegate disconnect")

        // Queued commands are dropped before the port is closed, so they are lost even when
        // closing fails.
        _processData.clear()

        // With no service bound there is no port to close, and the caller is told so.
        if (_printerService == null) callBack.onFail()
        // _isConnected only goes false when the service confirms the port closed; on failure the
        // flag stays as it was.
        _printerService?.disconnectCurrentPort(
            getDeviceAddress(),
            object : TaskCallback {
                override fun OnSucceed() {
                    Logger.logD("XPrinterDelegate disconnect OnSucceed")
                    _isConnected = false
                    callBack.onSuccess()
                }

                override fun OnFailed() {
                    Logger.logD("XPrinterDelegate disconnect OnFailed")
                    callBack.onFail()
                }
            })
    }

    /**
     * True from a port opened until it is disconnected.
     */
    override fun isConnect(): Boolean {
        return _isConnected
    }

    override fun printBarCode(data: String, style: PrinterBarCodeStyle) {
        // GS k m is 65 plus the symbology, numbered as on the built-in printer.
        _processData.add(DataForSendToPrinterPos80.printBarcode(
            65 + style.symbology, style.height, style.width, style.textPosition, data))
    }

    override fun printQRCode(data: String) {
        // Module size 4 and error level 3, as on the built-in printer.
        _processData.add(DataForSendToPrinterPos80.printQRcode(4, 3, data))
    }

    /// 打印文本
    override fun printText(text: String, style: PrinterTextStyle) {
        // Read once for all three when blocks; a null parameter or any size other than 58 mm takes
        // the 80 mm command set.
        val paperSize = parameter?.paperSize

        when (paperSize) {
            // The 58 mm path only sets bold; underline commands are queued only for other paper
            // sizes.
            PaperSize.PRINTER_58_MM -> {
                //设置正常模式
                val boldCommand = if (style.fontBold) {
                    // 粗体
                    DataForSendToPrinterPos58.selectOrCancelBoldModel(1)
                } else {
                    DataForSendToPrinterPos58.selectOrCancelBoldModel(0)
                }

                _processData.add(boldCommand)
            }
            else -> {
                // 粗体
                val boldCommand = if (style.fontBold) {
                    DataForSendToPrinterPos80.selectOrCancelBoldModel(1)
                } else {
                    DataForSendToPrinterPos80.selectOrCancelBoldModel(0)
                }
                _processData.add(boldCommand)

                //下划线
                val underlineCommand = if (style.fontUnderLine) {
                    DataForSendToPrinterPos80.selectOrCancelUnderlineModel(1)
                } else {
                    DataForSendToPrinterPos80.selectOrCancelUnderlineModel(0)
                }

                _processData.add(underlineCommand)
            }
        }



        // 调整文字size
        var level = style.fontSize / 12 - 1
        // Sizes under 24 give level 0, normal size: for example 12 / 12 - 1 = 0, and 6 / 12 - 1 =
        // -1, which is clamped here. A size of 24 gives level 1, so 17 = 0x11, double width and
        // height.
        if (level < 0) {
            level = 0
        }

        when (paperSize) {
            PaperSize.PRINTER_58_MM -> {
                // 17 * level puts the same value in both nibbles of the size byte, so width and
                // height scale together. This only stays within a nibble while level is at most 7,
                // that is fontSize below 108.
                _processData.add(DataForSendToPrinterPos58.selectCharacterSize(17 * level))
            }
            else -> {
                // The same doubled-nibble byte is sent for 80 mm paper.
                _processData.add(DataForSendToPrinterPos80.selectCharacterSize(17 * level))
            }
        }

        // For textOffset 300, nL = 44 and nH = 1, since 1 * 256 + 44 = 300.
        val nL = style.textOffset % 256 //算得nL
        val nH = style.textOffset / 256 //算得nH

        when (paperSize) {
            PaperSize.PRINTER_58_MM -> {
                _processData.add(DataForSendToPrinterPos58.setAbsolutePrintPosition(nL, nH))
            }
            else -> {
                _processData.add(DataForSendToPrinterPos80.setAbsolutePrintPosition(nL, nH))
            }
        }

        // The text bytes come after the bold, underline, size and position commands so those modes
        // apply to it.
        _processData.add(StringUtils.strTobytes(text))
    }

    /// 设置标签
    override fun printTextTsc(
        x: Double,
        y: Double,
        xMultiplication: Int,
        yMultiplication: Int,
        content: String
    ) {
        // Coordinates are cut to whole numbers (10.9 becomes 10). The font name and rotation 0 are
        // fixed, and only the multipliers vary.
        _processData.add(
            DataForSendToPrinterTSC.text(
                x.toInt(), y.toInt(), "TSS24.BF2",
                0, xMultiplication, yMultiplication, content
            )
        )
    }

    /// 打印列表
    override fun printColumnsStringPos(
        colsTextArr: List<String>,
        colsWidthArr: List<Int>,
        contentWidths: List<Int>?,
        colsAlign: List<Int>
    ) {
        // The whole row is laid out into one string by columnsLine and queued as a single byte
        // array.
        _processData.add(StringUtils.strTobytes(columnsLine(colsTextArr, colsWidthArr, colsAlign)))
    }

    /// 打印图片
    override fun printImage(image: String) {
        // Base64 解码
        val bitmapArray = Base64.decode(image, Base64.DEFAULT)
        // Base64.decode throws IllegalArgumentException on malformed input, and that exception
        // reaches the caller.
        val bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.size)
        // The cut height passed is the full image height.
        val list = BitmapProcess.cutBitmap(bitmap.height, bitmap)

        for (bitmapBuff in list) {
            val paperSize = parameter?.paperSize

            // Each slice is dithered and centred, using the original bitmap width as the width
            // argument.
            val buffer = if (paperSize == PaperSize.PRINTER_58_MM) {
                DataForSendToPrinterPos58.printRasterBmp(
                    0,
                    bitmapBuff,
                    BitmapToByteData.BmpType.Dithering,
                    BitmapToByteData.AlignType.Center,
                    bitmap.width
                )
            } else {
                DataForSendToPrinterPos80.printRasterBmp(
                    0,
                    bitmapBuff,
                    BitmapToByteData.BmpType.Dithering,
                    BitmapToByteData.AlignType.Center,
                    bitmap.width
                )
            }

            _processData.add(buffer)
        }
    }

    /// 打印空格
    override fun printLine(line: Int) {
        // A count of zero or less queues nothing.
        for (idx in 0 until line) {
            when (parameter?.paperSize) {
                PaperSize.PRINTER_58_MM -> {
                    _processData.add(DataForSendToPrinterPos58.printAndFeedLine())
                }
                else -> {
                    _processData.add(DataForSendToPrinterPos80.printAndFeedLine())
                }
            }
        }
    }

    /// 设置对齐方式
    override fun setAlignment(alignment: Int) {
        // The alignment value goes to the printer's align command unchanged.
        when (parameter?.paperSize) {
            PaperSize.PRINTER_58_MM -> _processData.add(
                DataForSendToPrinterPos58.selectAlignment(
                    alignment
                )
            )
            else -> _processData.add(
                DataForSendToPrinterPos80.selectAlignment(
                    alignment
                )
            )
        }
    }

    /**
     * Sent in reset's gap command for every TSC label; nothing in this class changes it.
     */
    private var gapWidth = 4.0  // 留出的空白边距,单位:mm

    private var gapHeight = 2.0 // 留出的空白纵向高度，单位:mm

    /**
     * Starts at 50 x 30 and is changed only by reset for the three label sizes it knows.
     */
    private var sizeBymmWidth = 50.0  //标签宽度，单位：mm

    private var sizeBymmHeight = 30.0 //标签高度，单位：mm

    /// 重置
    override fun reset() {
        // A printerType of 0 selects the TSC label path. Any other value, or a null parameter,
        // queues ESC/POS initialisation instead.
        val isTsc = parameter?.printerType == 0

        _processData.clear()

        if (isTsc) {
            // Other paper sizes keep the label size from the last reset. For example, after an
            // 80x60 reset, an unknown size still sends 80 x 60.
            when (parameter?.paperSize) {
                // 注意此处步要轻易改动
                PaperSize.PRINTER_80X60_MM -> {
                    sizeBymmWidth = 80.0
                    sizeBymmHeight = 60.0
                }
                PaperSize.PRINTER_50X30_MM -> {
                    sizeBymmWidth = 50.0
                    sizeBymmHeight = 30.0
                }
                PaperSize.PRINTER_40X30_MM -> {
                    sizeBymmWidth = 40.0
                    sizeBymmHeight = 30.0
                }
                else -> {}
            }

            // Setup comes first and cls last, so the label image starts empty before printTextTsc
            // adds text.
            _processData.add(DataForSendToPrinterTSC.initialPrinter())
            _processData.add(DataForSendToPrinterTSC.reference(10, 10))
            _processData.add(DataForSendToPrinterTSC.direction(0))
            _processData.add(DataForSendToPrinterTSC.sizeBymm(sizeBymmWidth, sizeBymmHeight))
            _processData.add(DataForSendToPrinterTSC.gapBymm(gapWidth, gapHeight))
            _processData.add(DataForSendToPrinterTSC.cls())

        } else {
            when (parameter?.paperSize) {
                PaperSize.PRINTER_58_MM -> {
                    _processData.add(DataForSendToPrinterPos58.initializePrinter())
                }
                else -> {
                    _processData.add(DataForSendToPrinterPos80.initializePrinter())
                }
            }
        }
    }

    /// 切纸
    override fun cut(result: MethodChannel.Result?) {
        //切纸
        _processData.add(DataForSendToPrinterPos80.selectCutPagerModerAndCutPager(66, 1))

        //写指令到打印机
        _printerService?.writeDataByYouself(
            getDeviceAddress(),
            object : TaskCallback {
                // The buffer is cleared only on success. On failure, the queued job, cut included,
                // stays and goes out again with the next flush.
                override fun OnSucceed() {
                    _processData.clear()
                    result?.success(true)
                }

                override fun OnFailed() {
                    result?.success(false)
                }
            },
            { _processData }
        )
    }

    /// 销毁
    override fun destroy(context: Context, result: MethodChannel.Result?) {
        // Dropping the pending connect callback first keeps a late onServiceConnected from opening
        // a port after destroy. unbindService throws IllegalArgumentException if the connection is
        // not bound.
        _serviceConnection.setUp(null)
        context.unbindService(_serviceConnection)
        // The unbound binder is dropped, so a later connect binds the service again.
        _printerService = null
        _isConnected = false
    }

    /// 开钱箱
    override fun openDrawer(result: MethodChannel.Result?) {
        if (_printerService == null) {
            result?.success(false)
        }

        //打开钱箱
        when (parameter?.paperSize) {
            // The drawer pulse is appended after any queued print commands, so they are sent
            // together in the write below.
            PaperSize.PRINTER_58_MM -> _processData.add(DataForSendToPrinterPos58.creatCashboxContorlPulse(0, 255, 255))
            else -> _processData.add(DataForSendToPrinterPos80.creatCashboxContorlPulse(0, 255, 255))
        }

        //将指令发送给打印机
        _printerService?.writeDataByYouself(
            getDeviceAddress(),
            object : TaskCallback {
                // Success clears the whole buffer, print commands included.
                override fun OnSucceed() {
                    _processData.clear()
                    result?.success(true)
                }

                override fun OnFailed() {
                    result?.success(false)
                }
            },
            { _processData }
        )
    }

    /// 获取纸宽度
    override fun getPaperSizeWidth(): Int {
        // A null parameter, or a paper size not listed, falls through to the else value of 557.
        return when (parameter?.paperSize) {
            PaperSize.PRINTER_58_MM -> 380
            PaperSize.PRINTER_50X30_MM -> 370
            PaperSize.PRINTER_40X30_MM -> 270
            PaperSize.PRINTER_80X60_MM -> 610
            else -> 557
        }
    }

    /// Tsc 发送命令
    override fun sendTsc(result: MethodChannel.Result?) {
        // One copy of the label is requested after all queued label commands, then the buffer is
        // flushed.
        _processData.add(DataForSendToPrinterTSC.print(1))

        //写入指令
        _printerService?.writeDataByYouself(
            getDeviceAddress(),
            object : TaskCallback {
                override fun OnSucceed() {
                    _processData.clear()
                    Logger.logD("sendTsc OnSucceed")
                    result?.success(true)
                }

                override fun OnFailed() {
                    Logger.logD("sendTsc OnFailed")
                    result?.success(false)
                }
            },
            { _processData }
        )
    }

    /**
     * Queues a home command and flushes at once. Nothing is reported to Flutter, so callers cannot
     * tell whether it worked.
     */
    override fun tscAddHome() {
        _processData.add(DataForSendToPrinterTSC.home())

        //写入指令
        _printerService?.writeDataByYouself(
            getDeviceAddress(),
            object : TaskCallback {
                // Any label content queued before this call is sent and cleared along with the
                // home command.
                override fun OnSucceed() {
                    _processData.clear()
                    Logger.logD("sendTsc OnSucceed")
                }

                override fun OnFailed() {
                    Logger.logD("sendTsc OnFailed")
                }
            },
            { _processData }
        )
    }

    /**
     * One TaskCallback is shared by all three port types. Its success path also clears the buffer,
     * so commands queued before connecting are dropped.
     */
    private fun connectPort(context: Context, address: String?, callBack: PrinterCallBack) {
        val taskCallback: TaskCallback = object : TaskCallback {
            override fun OnSucceed() {
                _processData.clear()
                _isConnected = true
                Logger.logD("XPrinterDelegate OnSucceed")
                callBack.onSuccess()
            }

            override fun OnFailed() {
                Logger.logD("XPrinterDelegate OnFailed")
                callBack.onFail()
            }
        }

        when(connectType) {
            // 链接 TCP 打印机
            PrinterConnectType.NET -> {
                transformationAddress(context, address, false)

                // With no binder, no port attempt is made and callBack is never invoked.
                if (_printerService != null) {
                    _printerService?.connectNetPort(
                        getDeviceAddress(),
                        taskCallback
                    )
                }
            }
            // 链接蓝牙打印机
            PrinterConnectType.BLUETOOTH -> {
                Logger.logD("XPrinterDelegate connectBtPort($address)")

                // Only the USB branch passes true as the last argument to transformationAddress.
                transformationAddress(context, address, false)
                if (_printerService != null) {
                    // The address given to the port is taken from getDeviceAddress() after
                    // transformationAddress runs, not from address.
                    _printerService?.connectBtPort(
                        getDeviceAddress(),
                        taskCallback
                    )
                }
            }
            // 链接 USB
            PrinterConnectType.USB -> {
                transformationAddress(context, address, true)

                Logger.logD("XPrinterDelegate connect deviceAddress")
                // address 必须是 deviceAddress
                if (_printerService != null) {
                    // Unlike the network and Bluetooth ports, the USB port call also needs the
                    // Context.
                    _printerService?.connectUsbPort(
                        context,
                        getDeviceAddress(),
                        taskCallback
                    )
                }
            }
            else -> {
                // The caller gets onFail first. The exception is then caught by connect when this
                // runs directly, or by the bind callback's runCatching.
                callBack.onFail()
                throw RuntimeException("type 参数错误")
            }
        }
    }
}
