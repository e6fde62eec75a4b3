-- Every table and column the code's SQL names (MariaDB / MySQL dialect). Loaded by scripts/services.sh.

-- Accounts, billing, trial, API keys, block list, file errors.
-- quote is inserted as QUOTE and read as quote: the server setting lower_case_table_names=1 makes them one table.
CREATE TABLE IF NOT EXISTS user (
  user_id INT AUTO_INCREMENT PRIMARY KEY,
  email VARCHAR(255),
  password VARCHAR(255),
  enterprise VARCHAR(255),
  phone_num VARCHAR(64),
  linkedin_id VARCHAR(255),
  stripe_customer_id VARCHAR(255),
  stripe_subscription_id VARCHAR(255),
  ft_stripe_subscription_id VARCHAR(255),
  hh_stripe_subscription_id VARCHAR(255),
  user_type VARCHAR(32) NOT NULL DEFAULT 'BASIC',
  ft_user_type VARCHAR(32) NOT NULL DEFAULT 'BASIC',
  hh_user_type VARCHAR(32) NOT NULL DEFAULT 'BASIC',
  picture_url VARCHAR(1024),
  twitter_user_id VARCHAR(255),
  name VARCHAR(255),
  google_user_id VARCHAR(255),
  cookie_id VARCHAR(64),
  newsletter_subscription BOOLEAN NOT NULL DEFAULT FALSE,
  last_updated TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE KEY user_email (email),
  KEY user_cookie (cookie_id),
  KEY user_stripe_customer (stripe_customer_id)
);
CREATE TABLE IF NOT EXISTS reset_password (
  user_id INT NOT NULL,
  reset_key INT NOT NULL,
  app VARCHAR(64) NOT NULL,
  last_updated TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (user_id, app)
);
-- gc_threshold: GCThresholdDAO (dao package) reads/writes these columns.
CREATE TABLE IF NOT EXISTS gc_threshold (
  user_id INT PRIMARY KEY,
  pause_time_limit FLOAT NOT NULL,
  throughput_limit FLOAT NOT NULL
);
CREATE TABLE IF NOT EXISTS api_access (
  user_id INT NOT NULL,
  api_key VARCHAR(255) NOT NULL,
  max_count INT NOT NULL,
  time_period INT NOT NULL,
  ip_address VARCHAR(64),
  KEY api_access_key (api_key),
  KEY api_access_user (user_id)
);
CREATE TABLE IF NOT EXISTS current_api_usage (
  user_id INT PRIMARY KEY,
  current_count INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS payment_trail (
  id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  stripe_email VARCHAR(255),
  activity_type VARCHAR(64),
  product VARCHAR(64),
  plan_type VARCHAR(32),
  last_updated TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS quote (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  email VARCHAR(255),
  country VARCHAR(255),
  seats VARCHAR(64),
  api VARCHAR(255),
  comments TEXT,
  product VARCHAR(64),
  status VARCHAR(32),
  uploaded_date TIMESTAMP NULL,
  last_updated TIMESTAMP NULL,
  phone_num VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS stripe_events_trail (
  id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  stripe_event_id VARCHAR(255) NOT NULL,
  stripe_event_type VARCHAR(128),
  product VARCHAR(64),
  plan_type VARCHAR(32),
  last_updated TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
  KEY stripe_events_trail_event (stripe_event_id)
);
CREATE TABLE IF NOT EXISTS stripe_subscription_status_trail (
  id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  product VARCHAR(64),
  prev_user_type VARCHAR(32),
  curr_user_type VARCHAR(32),
  last_updated TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS user_touch (
  id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  product VARCHAR(64),
  touch_type VARCHAR(32),
  comments TEXT
);
CREATE TABLE IF NOT EXISTS dynamic_content (
  type VARCHAR(128) PRIMARY KEY,
  content TEXT
);
CREATE TABLE IF NOT EXISTS trial (
  trial_id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  product VARCHAR(64),
  license_path VARCHAR(1024),
  download_count INT NOT NULL DEFAULT 0,
  trial_start TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  duration INT,
  ip_address VARCHAR(64),
  trial_api_key VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS bill (
  id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  amount INT,
  status VARCHAR(32),
  failure_reason VARCHAR(1024),
  product VARCHAR(64),
  plan_type VARCHAR(32),
  payment_gateway_id VARCHAR(255),
  billing_date TIMESTAMP NULL,
  invoice_number VARCHAR(255),
  receipt_number VARCHAR(255),
  last4_digits VARCHAR(8),
  last_updated TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS block_list (
  id INT AUTO_INCREMENT PRIMARY KEY,
  bad_domain_name VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS file_error (
  id INT AUTO_INCREMENT PRIMARY KEY,
  msg TEXT,
  path VARCHAR(2048),
  product VARCHAR(64),
  last_updated TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP
);

-- gc_report: diamondgc.dao.GCReportDAO (also common pagination, ServerSidePaginationDAO, UserLimitPE).
CREATE TABLE IF NOT EXISTS gc_report (
  id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  o_file_name VARCHAR(1024) NOT NULL,
  file_path VARCHAR(2048) NOT NULL,
  report_type VARCHAR(16) NOT NULL,
  status VARCHAR(32),
  throughput FLOAT NULL,
  avg_pause_time FLOAT NULL,
  max_pause_time FLOAT NULL,
  gc_log_type VARCHAR(32) NULL,
  problems VARCHAR(1024) NULL,
  origin VARCHAR(255) NULL,
  uploaded_date TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
  report_active BOOLEAN NOT NULL DEFAULT TRUE,
  last_updated TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  KEY gc_report_user (user_id, report_type)
);
-- review: diamondgc.dao.ReviewDAO.
CREATE TABLE IF NOT EXISTS review (
  id INT AUTO_INCREMENT PRIMARY KEY,
  txn_id VARCHAR(255) NOT NULL,
  rating INT NULL,
  email VARCHAR(255) NULL,
  comment TEXT NULL,
  file_path VARCHAR(2048) NULL,
  last_updated TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

-- fastthread: thread-dump reports (fastthread.dao.FTReportDAO) and review ratings (fastthread.dao.FTReviewDAO)
CREATE TABLE IF NOT EXISTS ft_report (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  o_file_name VARCHAR(1024),
  file_path VARCHAR(2048) NOT NULL,
  report_type VARCHAR(16) NOT NULL,
  status VARCHAR(64),
  problems INT NOT NULL DEFAULT 0,
  total_thread_count INT NOT NULL DEFAULT 0,
  total_thread_groups INT NOT NULL DEFAULT 0,
  total_thread_dumps INT NOT NULL DEFAULT 0,
  origin VARCHAR(255),
  uploaded_date TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
  last_updated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  report_active BOOLEAN NOT NULL DEFAULT TRUE,
  INDEX ft_report_user (user_id, report_type)
);

CREATE TABLE IF NOT EXISTS ft_review (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  txn_id VARCHAR(255),
  rating INT,
  email VARCHAR(255),
  comment TEXT,
  file_path VARCHAR(255),
  last_updated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

-- run_review: runmetrics.dao.RunReviewDAO (ratings and comments of run reports).
CREATE TABLE IF NOT EXISTS run_review (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  txn_id VARCHAR(255) NOT NULL,
  rating INT NULL,
  email VARCHAR(255) NULL,
  comment TEXT NULL,
  file_path VARCHAR(2048) NULL,
  last_updated TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  KEY run_review_txn (txn_id)
);
-- hh_review: heaphero.dao.HHReviewDAO (ratings and comments of heap reports; file_path cut to 225 chars by the DAO).
CREATE TABLE IF NOT EXISTS hh_review (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  txn_id VARCHAR(255) NOT NULL,
  rating INT NULL,
  email VARCHAR(255) NULL,
  comment TEXT NULL,
  file_path VARCHAR(255) NULL,
  last_updated TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  KEY hh_review_txn (txn_id)
);

-- ycanswers (its DAOs only delete)
CREATE TABLE IF NOT EXISTS yc_question (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_answer (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_comment (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_reaction (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_notification (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_tag (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_tag_entity (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_user_profile (id INT AUTO_INCREMENT PRIMARY KEY);
