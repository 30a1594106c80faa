// Stand-in for the MRGS service's delegate: the stand-in service calls none of its members.
package ru.mail.mrgservice;

public interface MRGServiceDelegate {
}
