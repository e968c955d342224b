package lormezo.feng.gao;

/**
 * What the next reply from the server answers: a sent line, a Tab completion or an arrow key.
 */
public enum ECommands {
	ECmd_Normal,
	ECmd_Tab,
	ECmd_Arrow_Up,
	ECmd_Arrow_Dn
}
