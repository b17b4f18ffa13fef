/*
 * Retrofit interface for the XML API, with paths relative to the discovered endpoint. Most calls
 * come in two forms: one takes a Callback and runs asynchronously, the other blocks and returns
 * the parsed object. A blocking call signals failure by throwing RetrofitError, which
 * Calvetra.communicate catches.
 */
package com.calvetra.api;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public interface CalvetraService {
    @GET("/communicate.xml")
    void communicate(Callback<Communicate> callback);

    /**
     * The blocking form is the one Calvetra uses to probe each server in turn.
     */
    @GET("/communicate.xml")
    Communicate communicate();

    @POST("/users/register.xml")
    void signUp(Callback<RegisterForm> callback);

    @GET("/users/login.xml")
    void getUser(Callback<User> callback);

    @GET("/users/login.xml")
    User getUser();

    /**
     * FormUrlEncoded sends the username and password as form fields in the POST body.
     */
    @FormUrlEncoded
    @POST("/users/login.xml")
    void login(@Field("username") String user, @Field("password") String password, Callback<User> callback);

    @FormUrlEncoded
    @POST("/users/login.xml")
    User login(@Field("username") String user, @Field("password") String password);

    @GET("/channels/channels.xml")
    void getChannelList(Callback<Channels> callback);

    @GET("/channels/channels.xml")
    Channels getChannelList();

    @GET("/channels/listRadio.xml")
    void getRadioList(Callback<Channels> callback);

    @GET("/channels/listRadio.xml")
    Channels getRadioList();

    /**
     * The {id} segment is replaced by the argument, so guides(5, cb) requests
     * /channels/guide/5.xml.
     */
    @GET("/channels/guide/{id}.xml")
    void guides(@Path("id") int id, Callback<Guides> callback);

    @GET("/channels/show/{id}.xml")
    void getChannel(@Path("id") int id, Callback<Channel> callback);

    @GET("/channels/show/{id}.xml")
    Channel getChannel(@Path("id") int id);

    @GET("/holders/show/{id}.xml")
    void getHolder(@Path("id") int id, Callback<Holder> callback);

    @GET("/holders/show/{id}.xml")
    Holder getHolder(@Path("id") int id);

    @GET("/vouchers/paid.xml")
    void getUserVoucherList(Callback<UserVouchers> callback);

    @GET("/transfers/vouchers.xml")
    void getVoucherList(Callback<Vouchers> callback);

    /**
     * Carries a fixed pay query flag, and the reply is typed as a plain Object.
     */
    @GET("/transfers/vouchers/{id}.xml?pay")
    void buyVoucher(@Path("id") int id, Callback<Object> callback);

    @GET("/articles/{id}.xml")
    void getArticle(@Path("id") int id, Callback<Article> callback);

    /**
     * Each map entry becomes a query parameter on the request.
     */
    @GET("/videos/medias.xml")
    void getVideoList(@QueryMap Map<String, String> params, Callback<Videos> callback);

    @GET("/videos/medias.xml")
    Videos getVideoList(@QueryMap Map<String, String> params);
}
