/*
 * Callback contract for receiving an array of file descriptors.
 */
package com.lanlevio.openvpn.commandprocessors.needok

import java.io.FileDescriptor

interface FileDescriptorsReceiver {
    fun setFileDescriptors(fileDescriptors: Array<FileDescriptor>)
}
