package app.ui;

// SQWEngine.Companion; it holds no members.
public final class EngineCompanion {
}
