-- Tables and sequence used by CreateReport.kt
CREATE SEQUENCE IF NOT EXISTS seq_report;

CREATE TABLE IF NOT EXISTS awf_report_template (
    template_id   VARCHAR(128) PRIMARY KEY,
    template_name VARCHAR(256) NOT NULL,
    template_desc TEXT,
    report_name   VARCHAR(256),
    automatic     BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS awf_chart (
    chart_id     VARCHAR(128) PRIMARY KEY,
    chart_name   VARCHAR(256),
    chart_type   VARCHAR(128),
    chart_desc   TEXT,
    chart_config TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS awf_report_template_map (
    template_id   VARCHAR(128) NOT NULL,
    chart_id      VARCHAR(128) NOT NULL,
    display_order INTEGER NOT NULL,
    PRIMARY KEY (template_id, chart_id)
);

CREATE TABLE IF NOT EXISTS awf_report (
    report_id   VARCHAR(128) PRIMARY KEY,
    template_id VARCHAR(128) NOT NULL,
    report_name VARCHAR(256),
    report_desc TEXT,
    publish_dt  TIMESTAMP
);

CREATE TABLE IF NOT EXISTS awf_report_data (
    data_id       VARCHAR(128) PRIMARY KEY,
    report_id     VARCHAR(128) NOT NULL,
    chart_id      VARCHAR(128) NOT NULL,
    values        TEXT,
    display_order INTEGER
);
