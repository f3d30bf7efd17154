-- Stand-in for the RCU's ESS script oracle/upg_end.sql: records its run in the ESS schema (&1).
INSERT INTO &1..ESS_UPGRADE_LOG (SCRIPT_NAME) VALUES ('oracle/upg_end.sql');
