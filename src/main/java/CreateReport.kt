import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.util.HashMap
import java.util.Properties
import java.util.UUID
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CreateReport {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java)
    private val mapper: ObjectMapper = ObjectMapper().registerModules(KotlinModule(), JavaTimeModule())

    private val configuration = "configuration.properties"
    private val algorithm = "PBEWithMD5AndDES"
    private val key = "<encryption-key>"
    private lateinit var props: Properties


    fun run() {
        logger.info("CreateReport And CreateReportData Module Start")

        // 1. Configuration file 읽기
        readPropertyFile()

        // 2. 암호화 프로세스
        standardPBEStringEncryptor()

        // 3. DB 연결
        val conn = connection()

        // One id per run, written as the prefix of every new report_id and matched again in step 6
        // to find only the rows inserted by this run.
        val uuid = getUUID()

        // 5. 보고서 Table에 Data 입력
        if (conn != null) conn.use {
            // Inserts one report for each template marked automatic. With no such template, no
            // rows are added.
            val stmt = conn.prepareStatement(createReport())
            stmt.setString(1, uuid)
            stmt.executeUpdate()
            stmt.close()

            // 6. 보고서 Table에 Data 기준으로 보고서 Table 정보 가져오기
            val selectReport = conn.prepareStatement(selectReport())
            selectReport.setString(1, uuid)
            // Rows are copied into maps before the statement is closed, because closing a JDBC
            // statement also closes its ResultSet.
            val selectReportResultSet = getMapToListResultSet(selectReport.executeQuery())
            selectReport.close()

            // 7. 보고서 Table에 입력한 Data와 관련된 보고서 Data(차트) 읽기
            val selectReportRelatedChart = conn.prepareStatement(selectChartRelatedReport())
            val selectReportRelatedChartResultSet = getMapToListResultSet(selectReportRelatedChart.executeQuery())
            for (i in selectReportRelatedChartResultSet) {
                val iterator = i.keys.iterator()

                // Struct Map (JSON) 선언
                val chartInfo: MutableMap<String, Any> = mutableMapOf()    // 차트 정보 맵핑용
                val etcInfo: MutableMap<String, String> = mutableMapOf()    // 기타 정보 맵핑용
                val valuesMap: MutableMap<String, Any?> = mutableMapOf()    // 통합 Values 전송용

                while (iterator.hasNext()) {
                    val field = iterator.next()

                    // chart_config is parsed from JSON so it nests as an object in values rather
                    // than as a quoted string. Any other column goes to etcInfo.
                    when (field) {
                        "chart_name" -> chartInfo["name"] = i.getValue(field)
                        "chart_type" -> chartInfo["type"] = i.getValue(field)
                        "chart_desc" -> chartInfo["desc"] = i.getValue(field)
                        "chart_config" -> chartInfo["config"] = mapper.readValue(i.getValue(field), MutableMap::class.java)
                        else -> etcInfo[field] = i.getValue(field)
                    }
                }

                // 8.  보고서 Data Table에 Insert를 하기 위한 Values 생성
                valuesMap["chart"] = chartInfo
                // Gives JSON of the form {"chart":{"name":…,"type":…,"desc":…,"config":{…}}},
                // shared by every report of the matching template.
                val strValues = mapper.writeValueAsString(valuesMap)

                // 9. 보고서 Data Table에 신규 데이터 생성
                for (j in selectReportResultSet) {
                    // Each chart row is paired with every new report of the same template. A
                    // template with 3 charts gives 3 report data rows per report.
                    if (j["template_id"] == etcInfo["template_id"]) {
                        val createReportData = conn.prepareStatement(createReportData())
                        // Each data row gets its own fresh id, separate from the run id.
                        createReportData.setString(1, getUUID())
                        createReportData.setString(2, j["report_id"])
                        createReportData.setString(3, etcInfo["chart_id"])
                        createReportData.setString(4, strValues)
                        // display_order arrives as text and must parse as an integer, or
                        // NumberFormatException stops the run.
                        createReportData.setInt(5, Integer.parseInt(etcInfo["display_order"]))
                        createReportData.executeUpdate()
                        createReportData.close()
                    }
                }
            }
            selectReportRelatedChart.close()
            conn.close()
        }

        logger.info("CreateReport And CreateReportData Module End")
    }

    /**
     * 보고서 Table 새로운 Data 생성 Query
     * 자동으로 생성하도록 선언된 보고서의 template를 기준으로 정보 입력
     *
     * @return Insert에 사용될 Query 구문
     */
    private fun createReport(): String {
        val query = StringBuilder()
        query.append(" INSERT INTO awf_report (report_id, template_id, report_name, report_desc, publish_dt) ")
        query.append(" SELECT ")
        // The report_id is the run id followed by the sequence value, e.g. a 32-character hex id
        // plus "17". An empty or null report_name falls back to template_name.
        query.append(" ? || nextval('seq_report')::TEXT AS report_id, template_id, Coalesce(NULLIF(report_name ,'') ,template_name) AS report_name, template_desc AS report_desc, now() AS publish_dt ")
        query.append(" FROM awf_report_template ")
        query.append(" WHERE automatic IS TRUE")
        logger.debug(query.toString())
        return query.toString()
    }

    /**
     * Data Table에 신규 데이터를 Insert 하기 위한 기본 Query 구문
     *
     * @return Insert에 사용될 Query 구문
     */
    private fun createReportData(): String {
        val query = StringBuilder()
        query.append(" INSERT INTO awf_report_data (data_id, report_id, chart_id, values, display_order) VALUES (?, ?, ?, ?, ?) ")
        logger.debug(query.toString())
        return query.toString()
    }

    /**
     * Data Table에 Insert하기 위해 보고서 Table에서 정보를 가져오는 Query 구문
     *
     * @return 보고서 Table에 입력된 Data를 가져 오기 위한 Query 구문
     */
    private fun selectReport(): String {
        val query = StringBuilder()
        query.append(" SELECT report_id, template_id ")
        query.append(" FROM awf_report ")
        // The run id is hex only, so it holds no LIKE wildcard characters.
        query.append(" WHERE report_id LIKE '%' || ? || '%' ")
        logger.debug(query.toString())
        return query.toString()
    }

    /**
     * 보고서 Main Table과 Data(차트) 정보 Table의 정보를 Join한 정보를 가져 오기 위한 Query 구문
     * Data를 보고서에 입력하기 위해 필요한 Query 구문
     *
     * @return 보고서 Main Table과 Data(차트) 정보를 Join하여 가져 오기 위한 Query 구문
     */
    private fun selectChartRelatedReport(): String {
        val query = StringBuilder()
        query.append(" SELECT artm.template_id, artm.chart_id, artm.display_order, ac.chart_name, ac.chart_type, ac.chart_desc, ac.chart_config ")
        query.append(" FROM awf_report_template art ")
        query.append(" inner join awf_report_template_map artm ")
        query.append(" ON art.template_id = artm.template_id ")
        query.append(" inner join awf_chart ac ")
        query.append(" ON artm.chart_id = ac.chart_id AND art.automatic = TRUE ")
        logger.debug(query.toString())
        return query.toString()
    }

    /**
     * 액션에 필요한 기본정보를 담고 있는 Configuration 파일 읽기
     */
    private fun readPropertyFile() {
        logger.debug("Read Configuration file")
        props = Properties()

        val configuration = File(configuration)
        // The path is resolved against the working directory. An unreadable file throws and ends
        // the run before any database work.
        if (configuration.canRead()) {
            val fis = FileInputStream(configuration)
            val `is` = BufferedInputStream(fis)
            props.load(`is`)
            `is`.close()
            fis.close()
        } else {
            logger.error("Can't open configuration file")
            throw FileNotFoundException("Can't open configuration file")
        }
    }

    /**
     * DB 드라이버별로 다른 연결 문자열을 자동으로 구성하는 DB 기본 정보에 연결
     *
     * @return DB Connection
     */
    private fun connection(): Connection? {
        var conn: Connection? = null
        try {
            // Only "postgresql" builds a connection. Any other dbType returns null, and run then
            // skips all database steps. A failed connect throws and ends the run.
            when (props.getProperty("dbType")) {
                "postgresql" -> {
                    val url = "jdbc:postgresql://" + props.getProperty("host") + ":" + props.getProperty("port") + "/" + props.getProperty("database")
                    val user = props.getProperty("username")
                    val pwd = props.getProperty("password")
                    conn = DriverManager.getConnection(url, user, pwd)
                }
            }
        } catch (e: Exception) {
            logger.error("Can't connect to the database")
            throw e
        }
        return conn
    }

    /**
     * 속성 파일에 있는 DB 실제 접속 정보는 암호화 되어 있기 때문에 필요한 복호화
     */
    private fun standardPBEStringEncryptor() {
        // Must run after readPropertyFile, since props is set there. username and password are
        // replaced in place with plain text before connection() reads them.
        val encryptor = StandardPBEStringEncryptor()
        encryptor.setAlgorithm(algorithm) // jasypt에서 사용되는 암호화 algorithm
        encryptor.setPassword(key)          // jasypt에서 사용되는 암호화 key
        props.setProperty("username", encryptor.decrypt(props.getProperty("username")))
        props.setProperty("password", encryptor.decrypt(props.getProperty("password")))
    }

    /**
     * 하이픈(-)을 제거한 사용자 정의 UUID 포맷 생성
     *
     * @return 사용자 정의 UUID가 적용된 String 데이터
     */
    private fun getUUID(): String {
        var uuid = UUID.randomUUID().toString()
        // The 36-character UUID becomes 32 hex characters.
        uuid = uuid.replace("-", "")
        return uuid
    }

    /**
     * Result Set을 List Map 형태로 변경하기 위한 작업
     *
     * @param rs Query에 의해 조회 된 결과값이 포함된 Result Set
     * @return Map이 적용된 List
     */
    private fun getMapToListResultSet(rs: ResultSet): List<Map<String, String>> {
        val rSMetaData = rs.metaData
        val results = mutableListOf<Map<String, String>>()

        while (rs.next()) {
            val r = HashMap<String, String>()
            for (i in 1..rSMetaData.columnCount) {
                // Every value is read as a String, so template_id comparisons and display_order
                // parsing work on text.
                r[rSMetaData.getColumnName(i)] = rs.getString(rSMetaData.getColumnName(i))
            }
            results.add(r)
        }
        return results
    }
}
