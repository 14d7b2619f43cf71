-- Datalogger database: the device table, then one data table a device kind, in the column
-- order of the program's FIELD_NAMES (rows are inserted without column names).

CREATE TABLE IF NOT EXISTS tbl_devices (
    id TEXT PRIMARY KEY,
    category TEXT,
    model TEXT,
    connection TEXT,
    address TEXT,
    protocol TEXT,
    description TEXT
);

CREATE TABLE IF NOT EXISTS tbl_data_actuator (
    id_device TEXT,
    timestamp TEXT,
    temperature1 TEXT,
    temperature2 TEXT,
    temperature3 TEXT
);

CREATE TABLE IF NOT EXISTS tbl_data_emr (
    id_device TEXT,
    timestamp TEXT,
    v1 TEXT,
    v2 TEXT,
    v3 TEXT,
    i1 TEXT,
    i2 TEXT,
    i3 TEXT,
    pf1 TEXT,
    pf2 TEXT,
    pf3 TEXT,
    p_tot TEXT,
    q_tot TEXT,
    s_tot TEXT,
    pf_tot TEXT,
    active_energy TEXT,
    reactive_energy TEXT,
    apparent_energy TEXT,
    p1 TEXT,
    p2 TEXT,
    p3 TEXT
);

CREATE TABLE IF NOT EXISTS tbl_data_emr_mp (
    id_device TEXT,
    timestamp TEXT,
    v1 TEXT,
    i1 TEXT,
    pf1 TEXT,
    p1 TEXT,
    active_energy TEXT,
    reactive_energy TEXT,
    apparent_energy TEXT
);

CREATE TABLE IF NOT EXISTS tbl_data_exp (
    id_device TEXT,
    timestamp TEXT,
    temperature_1 TEXT,
    temperature_2 TEXT,
    input_1 TEXT,
    input_2 TEXT,
    input_3 TEXT,
    input_4 TEXT,
    input_5 TEXT,
    input_6 TEXT,
    input_7 TEXT,
    input_8 TEXT
);

CREATE TABLE IF NOT EXISTS tbl_data_gsp (
    id_device TEXT,
    timestamp TEXT,
    counter_1 TEXT,
    counter_2 TEXT
);

CREATE TABLE IF NOT EXISTS tbl_data_hmr (
    id_device TEXT,
    timestamp TEXT,
    energy TEXT,
    energy_cold TEXT,
    volume TEXT,
    power TEXT,
    volume_flow TEXT,
    flow_temp TEXT,
    return_temp TEXT,
    delta_temp TEXT,
    pressure TEXT,
    mass TEXT,
    density TEXT
);

CREATE TABLE IF NOT EXISTS tbl_data_mdb_sensor (
    id_device TEXT,
    timestamp TEXT,
    temperature TEXT,
    humidity_rel TEXT,
    co2 TEXT,
    pressure TEXT,
    flow_velocity TEXT,
    volume_flow TEXT
);

CREATE TABLE IF NOT EXISTS tbl_data_rfg (
    id_device TEXT,
    timestamp TEXT,
    conc_sens1 TEXT,
    conc_sens2 TEXT,
    conc_sens3 TEXT,
    ths_exc_sens1 TEXT,
    ths_exc_sens2 TEXT,
    ths_exc_sens3 TEXT,
    status_sens1 TEXT,
    status_sens2 TEXT,
    status_sens3 TEXT,
    status_rele TEXT
);

CREATE TABLE IF NOT EXISTS tbl_data_sensor (
    id_device TEXT,
    timestamp TEXT,
    temperature TEXT,
    humidity TEXT,
    co2 TEXT,
    counter_1 TEXT,
    counter_2 TEXT,
    alarms TEXT,
    valve_status TEXT
);
