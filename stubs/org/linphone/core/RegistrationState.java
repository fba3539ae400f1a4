// Stand-in for the Linphone engine's registration states (see Factory).
package org.linphone.core;

public enum RegistrationState {
    None, Progress, Ok, Cleared, Failed
}
