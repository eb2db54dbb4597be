CREATE TABLE IF NOT EXISTS system_config (
    id INT PRIMARY KEY AUTO_INCREMENT,
    config_name VARCHAR(64),
    config_value VARCHAR(255),
    config_value_ext VARCHAR(255),
    config_value_ex2 VARCHAR(255),
    config_value_ex3 VARCHAR(255),
    config_type VARCHAR(64),
    config_sort INT
);

CREATE TABLE IF NOT EXISTS car_k_road (
    id INT PRIMARY KEY,
    kName VARCHAR(32),
    lng DOUBLE,
    lat DOUBLE,
    distance INT,
    distanceEnd INT,
    k_tag VARCHAR(32),
    orientation INT,
    type INT
);

CREATE TABLE IF NOT EXISTS road_info (
    id INT PRIMARY KEY AUTO_INCREMENT,
    road_name VARCHAR(128),
    road_key VARCHAR(64),
    road_sort INT,
    type INT,
    start_distance INT,
    end_distance INT,
    orientation INT
);

CREATE TABLE IF NOT EXISTS car_track (
    track_id BIGINT PRIMARY KEY,
    id VARCHAR(64),
    speed FLOAT,
    distance INT,
    orientation INT,
    orientation_name VARCHAR(32),
    currentTime DATETIME,
    current_time_str VARCHAR(32),
    create_time DATETIME,
    k_name VARCHAR(32),
    real_k_name VARCHAR(32),
    longitude DOUBLE,
    latitude DOUBLE,
    temp_id VARCHAR(64),
    dis_hun TEXT,
    width FLOAT,
    amp FLOAT,
    extended_tag INT,
    startx INT,
    starty INT,
    endx INT,
    endy INT,
    conf DOUBLE,
    extendx DOUBLE,
    diff_distance INT,
    exp_warning_id BIGINT,
    KEY idx_car_track_warning (exp_warning_id)
);

CREATE TABLE IF NOT EXISTS exp_warning (
    id BIGINT PRIMARY KEY AUTO_INCREMENT,
    temp_id VARCHAR(1024),
    type INT,
    speed FLOAT,
    fix INT DEFAULT 0,
    warning_area VARCHAR(1024) DEFAULT '',
    road_id INT,
    upgrade INT DEFAULT 0,
    longitude DOUBLE,
    latitude DOUBLE,
    message VARCHAR(1024),
    orientation INT,
    state INT DEFAULT 0,
    positive INT,
    distance INT,
    image_path VARCHAR(255),
    video_path VARCHAR(1024),
    video_check INT,
    data_time DATETIME,
    end_time DATETIME,
    create_time DATETIME
);

-- 往日的预警，由exp_warning归档而来，保留原id
CREATE TABLE IF NOT EXISTS exp_warning_temp LIKE exp_warning;

CREATE TABLE IF NOT EXISTS exp_type (
    id INT PRIMARY KEY AUTO_INCREMENT,
    name VARCHAR(64),
    type_value INT,
    type_sort INT,
    enable INT,
    color VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS dot_data (
    id BIGINT PRIMARY KEY AUTO_INCREMENT,
    value_str LONGTEXT,
    result INT,
    create_time DATETIME
);

CREATE TABLE IF NOT EXISTS data_log (
    id BIGINT PRIMARY KEY AUTO_INCREMENT,
    log_time DATETIME,
    value_str LONGTEXT,
    create_time DATETIME,
    KEY idx_data_log_time (log_time)
);

CREATE TABLE IF NOT EXISTS data_log_temp (
    id BIGINT PRIMARY KEY AUTO_INCREMENT,
    log_time DATETIME,
    value_str LONGTEXT,
    create_time DATETIME,
    KEY idx_data_log_temp_time (log_time)
);

CREATE TABLE IF NOT EXISTS camera (
    id INT PRIMARY KEY,
    device_id VARCHAR(32),
    name VARCHAR(128),
    address VARCHAR(255),
    distance INT,
    orientation INT
);

CREATE TABLE IF NOT EXISTS camera_info (
    id INT PRIMARY KEY AUTO_INCREMENT,
    code VARCHAR(64),
    name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS strain_temperature (
    id BIGINT PRIMARY KEY AUTO_INCREMENT,
    create_time DATETIME
);

CREATE TABLE IF NOT EXISTS traffic_event (
    id BIGINT PRIMARY KEY AUTO_INCREMENT,
    create_time DATETIME
);

CREATE TABLE IF NOT EXISTS statistics_record (
    id INT PRIMARY KEY AUTO_INCREMENT,
    redis_key VARCHAR(255),
    redis_value LONGTEXT
);

INSERT IGNORE INTO system_config (id, config_name, config_value, config_value_ext, config_value_ex2, config_type, config_sort) VALUES
    (1, '上行', '1', '1', NULL, 'orientation', 1),
    (2, '下行', '-1', '-1', NULL, 'orientation', 2),
    (3, '大车宽度', '2.5', NULL, NULL, 'carWidth', 1),
    (4, '拥堵车数及速度', '10', '20', NULL, 'hotCongestionParam', 1),
    (5, '慢速车数及速度', '10', '40', NULL, 'hotSlowParam', 1),
    (6, '统计区间', '0', '100000', NULL, 'statisticsArea', 1),
    (7, '单车停车速度', '10', NULL, NULL, 'singleStopSpeed', 1),
    (8, '单车慢速速度', '30', NULL, NULL, 'singleSlowSpeed', 1),
    (9, '多车缓行速度', '45', NULL, NULL, 'multipleSlowSpeed', 1),
    (10, '多车缓行车数', '10', NULL, NULL, 'multipleSlowCount', 1),
    (11, '多车拥堵速度', '20', NULL, NULL, 'multipleCongestionSpeed', 1),
    (12, '单车停车降速比例', '0.2', NULL, NULL, 'singleStopRate', 1),
    (13, '单车超速速度', '120', NULL, NULL, 'singleOverSpeed', 1),
    (14, '通道1', '1', '1', '上行', 'channelParam', 1),
    (15, '地图切片目录', 'map', NULL, NULL, 'mapLocation', 1),
    (16, '录像目录', 'video', NULL, NULL, 'fileLocation', 1);

INSERT IGNORE INTO exp_type (id, name, type_value, type_sort, enable, color) VALUES
    (1, '单车停车预警', 1, 1, 1, '#FF4D4F'),
    (2, '多车停车预警', 2, 2, 1, '#FA8C16'),
    (3, '多车缓行预警', 3, 3, 1, '#FADB14'),
    (4, '多车拥堵预警', 4, 4, 1, '#F5222D'),
    (5, '单车慢速预警', 5, 5, 1, '#13C2C2'),
    (6, '短时多车缓慢预警', 6, 6, 1, '#1890FF'),
    (7, '地灾引起重大事件', 7, 7, 1, '#722ED1'),
    (8, '振动事件', 8, 8, 1, '#EB2F96'),
    (9, '急加速预警', 9, 9, 1, '#52C41A'),
    (10, '急减速预警', 10, 10, 1, '#A0D911'),
    (11, '超速预警', 11, 11, 1, '#2F54EB');
