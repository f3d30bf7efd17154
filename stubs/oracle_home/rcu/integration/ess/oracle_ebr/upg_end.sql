-- Stand-in for the RCU's ESS script oracle_ebr/upg_end.sql: records its run and the edition (&2)
-- in the ESS schema (&1).
INSERT INTO &1..ESS_UPGRADE_LOG (SCRIPT_NAME, EDITION) VALUES ('oracle_ebr/upg_end.sql', '&2');
