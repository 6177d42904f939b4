package com.norvelor.arms_flutter

/**
 * The report_exception and report_error JSON: the context with either exceptions or an error.
 */
data class ArmsReportModel(
    var context: ArmsCustomInfoModel,
    var exceptions: List<ArmsCustomInfoModel>?,
    var error: ArmsCustomError?
)
