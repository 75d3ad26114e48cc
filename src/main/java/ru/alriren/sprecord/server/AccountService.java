/*
 * Loads user accounts once from the Windows registry into a synchronized map keyed by the
 * uppercased login, and serves lookups from that map. The single instance is created when the
 * class initializes, and its constructor runs getAllUsers. That method reads the administrator
 * credentials first, then each user subkey with its general rights and its per-channel and
 * per-extension rights, decrypting every password through decodePswd. A user whose password cannot
 * be decrypted is left out of the map, and findUser matches logins regardless of case.
 */
package ru.alriren.sprecord.server;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AccountService {

    // Класс-одиночка
    private static final AccountService INSTANCE = new AccountService();

    // структура для хранения всех пользователей: <имя_пользователя_uppercase,данные пользователя>
    private final Map<String, UserProfile> users = Collections.synchronizedMap(new HashMap<String, UserProfile>());

    /**
     * The instance is built in a static field initializer, so the registry is read during class
     * initialization. An unchecked exception thrown while reading it would surface as an
     * initialization error on first use.
     */
    public static AccountService getInstance() {
        return INSTANCE;
    }

    /**
     * Decrypts a stored password with AES in CBC mode with PKCS5 padding under a fixed key and IV,
     * then turns the plaintext bytes into text using windows-1251. Every crypto failure is thrown
     * to the caller, which treats it as an unreadable password.
     */
    private static String decodePswd(byte[] encodedPswd) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {

        // The IV must be exactly 16 bytes, the AES block size, or init throws
        // InvalidAlgorithmParameterException.
        byte[] iv = { 0x16, (byte) 0xed, 0x37, 0x45, (byte) 0xf8, (byte) 0x81, 0x64, (byte) 0xfb,
            (byte) 0xa9, 0x61, (byte) 0xfd, 0x4a,
            (byte) 0xd4, 0x4d, (byte) 0xf6, 0x5d
        };

        // A 16-byte key selects AES-128, and init rejects key lengths other than 16, 24 or 32
        // bytes.
        byte[] key128 = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
        };
        SecretKey secret = new SecretKeySpec(key128, "AES"); // Ключ AES

        Cipher dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); // Создание дешифратора
        dcipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));

        // doFinal removes the PKCS5 padding. Input whose length is not a multiple of 16 raises
        // IllegalBlockSizeException, and bad padding raises BadPaddingException. For example, a
        // 32-byte stored value yields a plaintext of 16 to 31 bytes.
        byte[] pswd_dec = dcipher.doFinal(encodedPswd); // Расшифровка
        // windows-1251 is a single-byte charset, so each plaintext byte becomes one character. A
        // 7-byte plaintext gives a 7-character password.
        return new String(pswd_dec, "windows-1251");
    }

    /**
     * Entries are added in a fixed order: the administrator first, then the users. A user subkey
     * whose uppercased name equals the uppercased admin login therefore replaces the admin entry,
     * because put overwrites.
     */
    private void getAllUsers() {
        String hkey;
        // Wow6432Node is the branch 32-bit programs see on 64-bit Windows. App.main picks the key
        // by the same test, so both read the same location.
        if (Platform.is64Bit())
            hkey = "SOFTWARE\\Wow6432Node\\Goofich\\SpRecord\\3.00";
        else
            hkey = "SOFTWARE\\Goofich\\SpRecord\\3.00";

        // читаем учетные данные администратора SpRecord
        String adminLogin;
        // Without AdminName the login defaults to "Admin". Keys are uppercased, so the admin is
        // then found by "admin", "ADMIN" and any other casing.
        if (Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, hkey, "AdminName"))
            adminLogin = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, hkey, "AdminName");
        else
            adminLogin = "Admin";
        String adminPassword;
        // Without AdminPasswordJ the password defaults to "admin". If the value exists but fails
        // to decrypt, the password becomes null and no admin entry is created.
        if (Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, hkey, "AdminPasswordJ")) {
            byte[] adminPasswordEnc = Advapi32Util.registryGetBinaryValue(WinReg.HKEY_LOCAL_MACHINE, hkey,
                    "AdminPasswordJ");
            // если есть такое значение в реестре, то пароль записан в зашифрованном виде
            try {
                adminPassword = AccountService.decodePswd(adminPasswordEnc);
            } catch (Exception e) {
                e.printStackTrace();
                // null marks a failed decryption for the check just below, which then skips the
                // admin.
                adminPassword = null;
            }
        } else
            adminPassword = "admin";

        // администратор есть всегда, кроме случая, когда его пароль не удалось расшифровать
        if (adminPassword != null) {
            // The real password is replaced by "..." so it never reaches the log.
            System.out.printf("user=%s; password=%s; rights=all", adminLogin, "...");
            System.out.println();
            // Only the admin is built with isAdmin true and the full SecAttrAll rights mask.
            users.put(adminLogin.toUpperCase(), new UserProfile(adminLogin, adminPassword, true,
                    UserProfile.SecAttrAll));
        }

        // читаем остальных пользователей
        if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, hkey + "\\Server\\Users")) {
            // Each subkey name under Server\Users is taken as a login. It is kept with its
            // original case in the profile and uppercased as the map key.
            String[] keys = Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, hkey
                    + "\\Server\\Users");
            // A subkey without a PasswordJ value is skipped entirely, so an account cannot exist
            // here without an encrypted password.
            for (String key : keys) {
                // Пользователь
                if (Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, hkey + "\\Server\\Users\\"
                        + key, "PasswordJ")) {
                    byte[] passwordEnc = Advapi32Util.registryGetBinaryValue(WinReg.HKEY_LOCAL_MACHINE, hkey
                            + "\\Server\\Users\\" + key, "PasswordJ");
                    // Атрибуты по общим правам пользователя
                    int rights = 0;
                    // A missing RighAttr leaves the user with SecAttrRead only, the value 1.
                    if (Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, hkey + "\\Server\\Users\\"
                            + key, "RighAttr"))
                        rights = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, hkey
                                + "\\Server\\Users\\" + key, "RighAttr");
                    else
                        rights = UserProfile.SecAttrRead;
                    // user stays null when decryption throws, and that null gates the reading of
                    // channel and extension rights below.
                    UserProfile user = null;
                    try {
                        String password = AccountService.decodePswd(passwordEnc);
                        user = new UserProfile(key, password, false, rights);
                        // The profile is stored only after decryption succeeds, so a user whose
                        // password failed never reaches the map.
                        users.put(key.toUpperCase(), user);
                        System.out.printf("user=%s; password=%s; rights=%d", key, "...", rights);
                        System.out.println();
                    } catch (Exception e1) {
                        // The failure is printed and the loop moves on to the next user subkey.
                        e1.printStackTrace();
                    }
                    // если пароль не удалось расшифровать, данные пользователя не проинициализированы
                    if (user != null) {

                        // Права пользователя на каналы
                        if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, hkey + "\\Server\\Users\\"
                                + key + "\\Channels")) {
                            // Each subkey under Channels is a channel name. addChannel stores it
                            // uppercased, so two names differing only in case collapse into
                            // whichever is read last.
                            String[] subkeys = Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, hkey
                                    + "\\Server\\Users\\" + key + "\\Channels");
                            for (String subkey : subkeys) {
                                int subrights = 0;
                                // A channel without RighAttr gets SecAttrRead.
                                if (Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, hkey
                                        + "\\Server\\Users\\" + key + "\\Channels\\" + subkey, "RighAttr"))
                                    subrights = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, hkey
                                            + "\\Server\\Users\\" + key + "\\Channels\\" + subkey, "RighAttr");
                                else
                                    subrights = UserProfile.SecAttrRead;
                                // The profile is already in the map, so rights added here are
                                // visible through findUser.
                                user.addChannel(subkey, subrights);
                                System.out.printf(" - channels=%s; rights=%d", subkey, subrights);
                                System.out.println();
                            }
                        }

                        // Права пользователя на расширения
                        if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, hkey + "\\Server\\Users\\"
                                + key + "\\Exts")) {
                            // Extensions follow the same rules as channels: uppercased names, and
                            // SecAttrRead as the default right.
                            String[] subkeys = Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, hkey
                                    + "\\Server\\Users\\" + key + "\\Exts");
                            for (String subkey : subkeys) {
                                int subrights = 0;
                                if (Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, hkey
                                        + "\\Server\\Users\\" + key + "\\Exts\\" + subkey, "RighAttr"))
                                    subrights = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, hkey
                                            + "\\Server\\Users\\" + key + "\\Exts\\" + subkey, "RighAttr");
                                else
                                    subrights = UserProfile.SecAttrRead;
                                user.addExt(subkey, subrights);
                                System.out.printf(" - ext=%s; rights=%d", subkey, subrights);
                                System.out.println();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The constructor is private, so only INSTANCE exists and the registry is read once. Nothing
     * in this class reloads it later.
     */
    private AccountService() {
        // заполним данными
        getAllUsers();
    }

    /**
     * Returns null for an unknown login. A null login throws NullPointerException from
     * toUpperCase.
     */
    public UserProfile findUser(String login) {
        return users.get(login.toUpperCase());
    }
}
