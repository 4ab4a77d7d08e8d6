/*
 * Entry point that builds one CreateReport and runs its report pass once.
 */
@file:JvmName("CreateReportKt")

fun main() {
    val createReport = CreateReport()
    // Throws if the configuration file is unreadable or connecting fails.
    createReport.run()
}
