/*
 * Loads nine JSON lists from a data folder with Gson into mutable in-memory lists that StubServer
 * reads and changes. Nothing is written back to the files, so registrations, purchases and
 * comments last only as long as this object. A file holding JSON null gives an empty list. The
 * lookups are linear scans that return null when nothing matches.
 */
package com.calvetra.stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The replacement server's data, read from the JSON files of a data folder and then kept in
 * memory: users, TV and radio channels, videos, news posts, vouchers, holders, articles and ads.
 */
class StubData {

    static class User {
        int id;
        String username;
        String email;
        String passwordMd5;
        BigDecimal balance = BigDecimal.ZERO;
        List<UserVoucher> vouchers = new ArrayList<>();
    }

    static class UserVoucher {
        String name;
        Date expires;
    }

    static class Thread {
        int type;
        String address;
    }

    static class Channel {
        int id;
        String name;
        String logo;
        /** Path of the provider country's flag, below the media host. */
        String icon;
        boolean commercial;
        List<Thread> threads = new ArrayList<>();
        String idfaUrl;
        String idfaParamName;
        /** Programme name and length in minutes, repeated through the day from midnight. */
        List<String[]> guide = new ArrayList<>();
    }

    static class Video {
        int id;
        String type;
        String title;
        String picture;
        /** "yyyy-MM-dd HH:mm:ss". */
        String dateCreated;
        long fileSizeHighdef;
        String highdefPath;
        String description;
        int holderId;
    }

    static class Comment {
        String name;
        String email;
        String content;
        String date;
        boolean pending;
    }

    static class Post {
        int id;
        String title;
        /** "yyyy-MM-dd HH:mm:ss". */
        String date;
        String excerpt;
        String content;
        List<Comment> comments = new ArrayList<>();
    }

    static class Voucher {
        int id;
        String title;
        /** Days. */
        int lifetime;
        String amount;
    }

    static class Holder {
        int id;
        String androidBanner;
    }

    static class Article {
        int id;
        String title;
        String text;
    }

    static class Ad {
        int id;
        String media;
        String duration;
        /** The Linear skipoffset attribute, or null. */
        String skipOffset;
        /** The "skipTime" extension, or null. */
        String skipTime;
        String clickThrough;
        String linkText;
    }

    final List<User> users;
    final List<Channel> channels;
    final List<Channel> radio;
    final List<Video> videos;
    final List<Post> news;
    final List<Voucher> vouchers;
    final List<Holder> holders;
    final List<Article> articles;
    final List<Ad> ads;

    /**
     * A missing file throws IOException, so all nine files must exist in the folder.
     */
    StubData(File dir) throws IOException {
        users = read(dir, "users.json", new TypeToken<List<User>>() {}.getType());
        channels = read(dir, "channels.json", new TypeToken<List<Channel>>() {}.getType());
        radio = read(dir, "radio.json", new TypeToken<List<Channel>>() {}.getType());
        videos = read(dir, "videos.json", new TypeToken<List<Video>>() {}.getType());
        news = read(dir, "news.json", new TypeToken<List<Post>>() {}.getType());
        vouchers = read(dir, "vouchers.json", new TypeToken<List<Voucher>>() {}.getType());
        holders = read(dir, "holders.json", new TypeToken<List<Holder>>() {}.getType());
        articles = read(dir, "articles.json", new TypeToken<List<Article>>() {}.getType());
        ads = read(dir, "ads.json", new TypeToken<List<Ad>>() {}.getType());
    }

    private static <T> List<T> read(File dir, String name, Type type) throws IOException {
        String json = new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        List<T> list = new Gson().fromJson(json, type);
        return list != null ? list : new ArrayList<T>();
    }

    User user(String username) {
        for (User u : users) {
            if (u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    Channel channel(int id) {
        for (Channel c : channels) {
            if (c.id == id) {
                return c;
            }
        }
        for (Channel c : radio) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    Post post(int id) {
        for (Post p : news) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    Voucher voucher(int id) {
        for (Voucher v : vouchers) {
            if (v.id == id) {
                return v;
            }
        }
        return null;
    }

    Holder holder(int id) {
        for (Holder h : holders) {
            if (h.id == id) {
                return h;
            }
        }
        return null;
    }

    Article article(int id) {
        for (Article a : articles) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    Ad ad(int id) {
        for (Ad a : ads) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }
}
