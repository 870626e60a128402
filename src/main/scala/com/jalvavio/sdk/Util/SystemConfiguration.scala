/*
 * Immutable system-wide settings with no field defaults, so every field must be given at
 * construction; the case class supplies equality, copy and pattern matching.
 */
package com.jalvavio.sdk.Util

case class SystemConfiguration (
                                    datalakePath:String
                                   ,databricksDbName:String
                                   ,targetParquetFileSize: Int
                                   ,cloud: String
                                   ,environment: String
                                   ,etlURI: String
                                   ,smtpSenderDomain: String
                                 )
