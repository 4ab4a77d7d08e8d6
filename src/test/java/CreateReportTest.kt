/*
 * Runs main() end to end against a live PostgreSQL database and checks which report rows it
 * writes. Before each test the settings are loaded from the root configuration, the credentials
 * are decrypted, the report tables are emptied and three templates, two charts and four
 * template-chart mappings are seeded. One test checks that only automatic templates get reports,
 * with one data row per mapped chart and a shared run id. The other checks that a missing file
 * throws and that a "mysql" dbType writes nothing.
 */
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.io.FileNotFoundException
import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * Runs the program against the PostgreSQL database that configuration.properties at the project
 * root names. Surefire starts the tests in target/test-run, where they write their own
 * configuration.properties; every test clears the report tables and seeds them again.
 */
class CreateReportTest {

    /**
     * basedir gives the project root even though the tests run elsewhere, while configuration is
     * relative to the working directory and is the file handed to main().
     */
    private val rootConfiguration = File(System.getProperty("basedir"), "configuration.properties")
    private val configuration = File("configuration.properties")
    private val props = Properties()
    private lateinit var conn: Connection

    @BeforeEach
    fun seed() {
        rootConfiguration.inputStream().use { props.load(it) }
        val encryptor = StandardPBEStringEncryptor()
        encryptor.setAlgorithm("PBEWithMD5AndDES")
        encryptor.setPassword("<encryption-key>")
        val url = "jdbc:postgresql://" + props.getProperty("host") + ":" + props.getProperty("port") + "/" + props.getProperty("database")
        // The stored username and password are encrypted, so they are decrypted before connecting.
        conn = DriverManager.getConnection(url, encryptor.decrypt(props.getProperty("username")), encryptor.decrypt(props.getProperty("password")))
        // Tables holding ids from other tables are cleared before the tables those ids come from.
        for (table in listOf("awf_report_data", "awf_report", "awf_report_template_map", "awf_chart", "awf_report_template")) {
            update("DELETE FROM $table")
        }
        val template = "INSERT INTO awf_report_template (template_id, template_name, template_desc, report_name, automatic) VALUES (?, ?, ?, ?, ?)"
        // t1 has an empty report_name, yet the first test expects "First", its template_name. t3
        // is not automatic and must get no report.
        update(template, "t1", "First", "first desc", "", true)
        update(template, "t2", "Second", "second desc", "Named", true)
        update(template, "t3", "Manual", "manual desc", null, false)
        val chart = "INSERT INTO awf_chart (chart_id, chart_name, chart_type, chart_desc, chart_config) VALUES (?, ?, ?, ?, ?)"
        update(chart, "c1", "Line", "basicLine", "line desc", """{"a":1}""")
        update(chart, "c2", "Pie", "pie", "pie desc", """{"b":[1,2]}""")
        val map = "INSERT INTO awf_report_template_map (template_id, chart_id, display_order) VALUES (?, ?, ?)"
        // t1 maps to both charts in order 0 and 1, t2 maps only to c2, and t3's mapping must yield
        // no data row.
        update(map, "t1", "c1", 0)
        update(map, "t1", "c2", 1)
        update(map, "t2", "c2", 0)
        update(map, "t3", "c1", 0)
    }

    @AfterEach
    fun close() {
        configuration.delete()
        conn.close()
    }

    @Test
    fun `run adds one report per automatic template and one data row per chart of it`() {
        // An unchanged copy makes main() use the same database that seed filled.
        rootConfiguration.copyTo(configuration, overwrite = true)
        main()

        val reports = query("SELECT report_id, template_id, report_name, report_desc FROM awf_report ORDER BY template_id")
        // drop(1) removes report_id, which changes every run.
        assertEquals(listOf(listOf("t1", "First", "first desc"), listOf("t2", "Named", "second desc")), reports.map { it.drop(1) })
        // Every report id must begin with the same 32 lowercase hex characters and continue past
        // them.
        val runId = reports[0][0].take(32)
        assertTrue(runId.matches(Regex("[0-9a-f]{32}")))
        assertTrue(reports.all { it[0].startsWith(runId) && it[0].length > 32 })

        // Sorting by template_id and then display_order makes data[1] the t1 row for c2.
        val data = query("SELECT r.template_id, d.chart_id, d.display_order, d.values FROM awf_report_data d JOIN awf_report r ON r.report_id = d.report_id ORDER BY 1, 3")
        assertEquals(listOf(listOf("t1", "c1", "0"), listOf("t1", "c2", "1"), listOf("t2", "c2", "0")), data.map { it.take(3) })
        val mapper = ObjectMapper()
        // Comparing parsed trees ignores key order and whitespace. chart_config must appear as
        // nested JSON rather than as a string.
        assertEquals(mapper.readTree("""{"chart":{"name":"Pie","type":"pie","desc":"pie desc","config":{"b":[1,2]}}}"""), mapper.readTree(data[1][3]))
    }

    @Test
    fun `run writes nothing without configuration file or with another dbType`() {
        configuration.delete()
        assertThrows(FileNotFoundException::class.java) { main() }

        // props still holds the root settings, so dbType is the only difference.
        props.setProperty("dbType", "mysql")
        configuration.outputStream().use { props.store(it, null) }
        main()

        assertEquals(listOf(listOf("0", "0")), query("SELECT (SELECT count(*) FROM awf_report), (SELECT count(*) FROM awf_report_data)"))
    }

    private fun update(sql: String, vararg values: Any?) {
        conn.prepareStatement(sql).use { stmt ->
            values.forEachIndexed { i, value -> stmt.setObject(i + 1, value) }
            stmt.executeUpdate()
        }
    }

    /**
     * Every column is read with getString, so counts and orders come back as text such as "0".
     */
    private fun query(sql: String): List<List<String>> = conn.prepareStatement(sql).use { stmt ->
        val rs = stmt.executeQuery()
        val rows = mutableListOf<List<String>>()
        while (rs.next()) rows.add((1..rs.metaData.columnCount).map { rs.getString(it) })
        rows
    }
}
