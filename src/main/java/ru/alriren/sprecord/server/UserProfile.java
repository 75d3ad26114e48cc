package ru.alriren.sprecord.server;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class UserProfile {

    // Атрибуты/права доступа пользователя на каждый канал и расширение
    public static final int SecAttrRead = 0x00000001;  // пользователю разрешается чтение видеозаписей
    public static final int SecAttrPlay = 0x00000002;  // пользователю разрешается воспроизведение видеозаписей
    public static final int SecAttrEditNote = 0x00000004;  // пользователь может изменять заметки к записям
    public static final int SecAttrEditCard = 0x00000008;  // пользователь может изменять карточки записей
    public static final int SecAttrDelete = 0x00000010;  // пользователь может удалять записи
    public static final int SecAttrChangePass = 0x00000020;  // пользователю разрешается изменять свой пароль

    // эти атрибуты применимы только к командам сервера SpRecord
    public static final int SecAttrSpRecordConnect = 0x00000040;  // право подключения к серверу SpRecord
    public static final int SecAttrSpRecordSetParam = 0x00000080;  // право настройки параметров URL для записи каналов
    public static final int SecAttrSpRecordChannelOnOff = 0x00000100;  // право включения/отключения канала (разрешен/запрещен)
    public static final int SecAttrSpRecordSetPerm = 0x00000200;  // право изменения настроек разграничения доступа
    public static final int SecAttrSpRecordPlay = 0x00000400;  // право воспроизведения канала

    // Общие права доступа пользователя:
    public static final int SecAttrUserOff = 0x80000000;  // запрещен вход пользователя в программу

    // удобная комбинация, содержащая все права доступа
    public static final int SecAttrAll = SecAttrRead | SecAttrPlay | SecAttrEditNote
            | SecAttrEditCard | SecAttrDelete | SecAttrChangePass | SecAttrSpRecordConnect
            | SecAttrSpRecordSetParam | SecAttrSpRecordChannelOnOff | SecAttrSpRecordSetPerm
            | SecAttrSpRecordPlay;

    private String login;
    private String password;
    private final boolean isAdmin;
    private final int rightAttr;
    private final Map<String, Integer> channelsRights = new HashMap<String, Integer>();
    private final Map<String, Integer> extsRights = new HashMap<String, Integer>();

    public UserProfile(String login, String password, boolean isAdmin, int rightAttr) {
        this.login = login;
        this.password = password;
        this.isAdmin = isAdmin;
        this.rightAttr = rightAttr;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    private String sha256Hex(String text) {
        if (text.isEmpty()) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(text.getBytes());
            byte[] byteData = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte aByteData : byteData) {
                String hex = Integer.toHexString(0xff & aByteData);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getPasswordHash() {
        return sha256Hex(this.login.toUpperCase() + password);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void addChannel(String channelName, int rightAttr) {
        channelsRights.put(channelName.toUpperCase(), rightAttr);
    }

    public void addExt(String extName, int rightAttr) {
        extsRights.put(extName.toUpperCase(), rightAttr);
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public Integer getChannelRight(String channelname) {
        return channelsRights.get(channelname.toUpperCase());
    }

    public Map<String, Integer> getExtsRights() {
        return extsRights;
    }

    public int getRightAttr() {
        return rightAttr;
    }

    public Map<String, Integer> getChannelsRights() {
        return channelsRights;
    }

    public Integer getExtRight(String ext) {
        return extsRights.get(ext.toUpperCase());
    }

}
