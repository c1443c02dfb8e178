/*
 * Writes a directory tree as an uncompressed ustar archive, despite the class name. tarFiles opens
 * the output and walks the tree through addEntry, which writes each entry as a 512-byte header
 * (from writeHeader), then the file bytes, then zero padding up to the block boundary. writeHeader
 * builds the header fields through putOctal, and it computes the checksum last, after every other
 * field is filled. Only directories and regular files are written, with uid and gid 0 and fixed
 * modes. Two zero blocks close the archive.
 */
package com.melvinix.securecore.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 打包工具：把目录写成 ustar 格式的 tar 包
 */
public class GZIPUtil {

    /**
     * Log tag passed to PHlog.
     */
    private static final String TAG = "GZIPUtil";
    /**
     * Tar record size. Headers, data padding and the end marker are all whole multiples of this.
     */
    private static final int BLOCK = 512;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * 把 source 目录（连同目录名本身）打包为 release_package.tar，写在 path 所指目录的上一级，
     * 即与该目录并列。条目名以目录名开头，例如 files/app/container/…，目录条目以 / 结尾。
     * 已有的同名包被覆盖。
     *
     * @param path   被打包目录的路径，决定包的位置
     * @param source 被打包的目录
     */
    public void tarFiles(String path, File source) throws IOException {
        // getAbsoluteFile lets a relative path such as "files" still have a parent directory, so
        // the archive lands beside the tree.
        File parent = new File(path).getAbsoluteFile().getParentFile();
        File tarFile = new File(parent, "release_package.tar");
        PHlog.d(TAG, "tarFiles: " + tarFile.getPath());
        OutputStream out = new BufferedOutputStream(new FileOutputStream(tarFile));
        try {
            // The root entry name is the directory's own name, not the whole path, so entry names
            // never contain absolute paths.
            addEntry(out, source, source.getName());
            // 归档结束标记：两个全零块
            out.write(new byte[BLOCK * 2]);
        } finally {
            // Closing flushes the buffered stream and also runs when an entry fails mid-way.
            out.close();
        }
    }

    private void addEntry(OutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            writeHeader(out, name + "/", 0, file.lastModified(), '5', 0755);
            // listFiles returns null when the directory cannot be read. The directory's header has
            // already been written, so the entry appears in the archive with no children.
            File[] children = file.listFiles();
            if (children == null) {
                return;
            }
            // File ordering is by path, so the same tree always yields the same entry order.
            Arrays.sort(children);
            for (File child : children) {
                addEntry(out, child, name + "/" + child.getName());
            }
        } else if (file.isFile()) {
            // The size is taken once and written into the header. The copy loop below reads at
            // most this many bytes, so a file that grows meanwhile still matches its header.
            long size = file.length();
            writeHeader(out, name, size, file.lastModified(), '0', 0644);
            InputStream in = new FileInputStream(file);
            long written = 0;
            try {
                byte[] buf = new byte[8192];
                int len;
                while (written < size && (len = in.read(buf, 0, (int) Math.min(buf.length, size - written))) > 0) {
                    out.write(buf, 0, len);
                    written += len;
                }
            } finally {
                in.close();
            }
            // 数据区补齐到整块
            int pad = (int) ((BLOCK - size % BLOCK) % BLOCK);
            out.write(new byte[pad]);
        }
    }

    /**
     * ustar 头：name(100) mode(8) uid(8) gid(8) size(12) mtime(12) chksum(8) typeflag(1)
     * linkname(100) magic(6) version(2) ...
     */
    private void writeHeader(OutputStream out, String name, long size, long mtime, char type, int mode)
            throws IOException {
        byte[] header = new byte[BLOCK];
        byte[] nameBytes = name.getBytes(UTF8);
        // Only the 100-byte name field is used, not the ustar prefix field, so longer names,
        // measured in UTF-8 bytes, are rejected.
        if (nameBytes.length > 100) {
            throw new IOException("name too long for ustar: " + name);
        }
        System.arraycopy(nameBytes, 0, header, 0, nameBytes.length);
        putOctal(header, 100, 8, mode);
        putOctal(header, 108, 8, 0);
        putOctal(header, 116, 8, 0);
        putOctal(header, 124, 12, size);
        // Tar stores whole seconds, while lastModified returns milliseconds.
        putOctal(header, 136, 12, mtime / 1000);
        header[156] = (byte) type;
        // The magic is six bytes with its trailing NUL, followed at 263 by the two-character
        // version "00".
        System.arraycopy("ustar\0".getBytes(UTF8), 0, header, 257, 6);
        header[263] = '0';
        header[264] = '0';
        // 校验和：校验和字段按8个空格计算，写为6位八进制、NUL、空格
        Arrays.fill(header, 148, 156, (byte) ' ');
        long sum = 0;
        for (byte b : header) {
            sum += b & 0xFF;
        }
        // Field width 7 gives six octal digits plus a NUL, and offset 155 then holds the space.
        // For example, a sum of 4660 is written as "011064", a NUL, and a space.
        putOctal(header, 148, 7, sum);
        header[155] = ' ';
        out.write(header);
    }

    /**
     * 写 len-1 位补零八进制数，末尾为 NUL
     */
    private void putOctal(byte[] buf, int off, int len, long value) throws IOException {
        // Example: mode 0755 (decimal 493) into an 8-byte field becomes "0000755" plus a NUL.
        String octal = Long.toOctalString(value);
        // The field holds len-1 digits. The 12-byte size field therefore caps entries at 8^11 - 1
        // bytes, and larger values throw instead of being truncated.
        if (octal.length() > len - 1) {
            throw new IOException("value too large for tar header: " + value);
        }
        int pad = len - 1 - octal.length();
        for (int i = 0; i < pad; i++) {
            buf[off + i] = '0';
        }
        byte[] digits = octal.getBytes(UTF8);
        System.arraycopy(digits, 0, buf, off + pad, digits.length);
        buf[off + len - 1] = 0;
    }
}
